/*
 * Extends EmptyViewLayout with two children it builds itself: a picture and an add-songs button,
 * both hidden at first. Screens toggle them with the show/hide pairs, and a click on the button
 * reaches whichever AddSongListener was set last. The refresh-icon methods pass straight through
 * to the parent.
 */
package cn.dradaria.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.dradaria.music.preset.R;

/**
 * The empty state of the song-list screens: EmptyViewLayout's progress bar, text and refresh icon,
 * plus a picture for "no albums" (artist_album) and an "add songs" button for an empty playlist.
 */
public class MusicListDetailEmptyViewLayout extends EmptyViewLayout {

    /**
     * Adds nothing to the parent's interface; callers can name the listener through this class.
     */
    public interface RefreshClickListener extends EmptyViewLayout.RefreshClickListener {
    }

    public interface AddSongListener {
        public void addSong();
    }

    private ImageView mArtistAlbum;
    private Button mAddSongButton;
    private AddSongListener mAddSongListener;

    /**
     * Both shorter constructors chain to the three-argument one, so the two extra views are built
     * exactly once whichever is used.
     */
    public MusicListDetailEmptyViewLayout(Context context) {
        this(context, null);
    }

    public MusicListDetailEmptyViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicListDetailEmptyViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Vertical so the picture and button stack one under the other.
        setOrientation(VERTICAL);
        mArtistAlbum = new ImageView(context);
        mArtistAlbum.setId(R.id.artist_album);
        // GONE hides the view and also takes up no room, so an empty screen shows neither extra
        // until a caller asks.
        mArtistAlbum.setVisibility(View.GONE);
        addView(mArtistAlbum);
        mAddSongButton = new Button(context);
        mAddSongButton.setId(R.id.addsong_btn);
        mAddSongButton.setText(R.string.add_music);
        mAddSongButton.setVisibility(View.GONE);
        mAddSongButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a click on the button does nothing.
                if (mAddSongListener != null) {
                    mAddSongListener.addSong();
                }
            }
        });
        addView(mAddSongButton);
    }

    public void setAddSongListener(AddSongListener listener) {
        mAddSongListener = listener;
    }

    /**
     * Shows the parent's network refresh icon under this class's name; hideRefreshImageview hides
     * it through hideRefreshIcon.
     */
    public void showRefreshImageview() {
        showNetworkRefreshIcon();
    }

    public void hideRefreshImageview() {
        hideRefreshIcon();
    }

    public void showArtistAlbums() {
        mArtistAlbum.setVisibility(View.VISIBLE);
    }

    public void hideArtistAlbums() {
        mArtistAlbum.setVisibility(View.GONE);
    }

    public void showAddSongBtn() {
        mAddSongButton.setVisibility(View.VISIBLE);
    }

    public void hideAddSongBtn() {
        mAddSongButton.setVisibility(View.GONE);
    }
}
