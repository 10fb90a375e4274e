/*
 * Album tab for BaseLetterListFragment. It provides the album type and a DataBrowseLoader over the
 * album_infos URI with dataCols, passing the album_letter column name. In onCreate it registers a
 * content observer on the audios URI. A tap on a row opens AlbumDetailActivity with that row's
 * media id. The action bar receives delete, add-to-playlist and add-to-playing items, each added
 * at most once.
 */
package cn.dradaria.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.dradaria.music.preset.R;

/**
 * Fragment of albums
 */
public class MyAlbumFragment extends BaseLetterListFragment {

    /**
     * Query album data for loader
     */
    private String[] dataCols = new String[] {
            "album_id",
            "album",
            "album_letter",
            "album_key",
            "num_of_songs",
            "image_url",
            "image_url_80_80",
            "image_url_120_120",
            "image_url_220_220",
            "image_url_330_330",
            "image_url_400_400",
            "image_url_640_640",
            "image_url_720_720",
            "artist", "album_art"
    };

    /**
     * Get album fragment type
     */
    @Override
    protected Fragment_Type getFragmentType() {
        return Fragment_Type.TYPE_ALBUM;
    }

    /**
     * Click item, go to album detail
     */
    @Override
    protected void onListItemClick(View v, int position) {
        // Returns without action on an empty list or a position past its end, so a tap that races
        // a data reload cannot index outside mMediaModelList.
        if ((mAdapter.mMediaModelList.size() == 0)
                || (position >= mAdapter.mMediaModelList.size())) {
            return;
        }
        Intent intent = new Intent(mContext, AlbumDetailActivity.class);
        // The id is sent as a String under "albumid"; AlbumDetailActivity receives it in that
        // form.
        intent.putExtra("albumid", String.valueOf(mAdapter.mMediaModelList
                .get(position).mMediaId));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer watches the audios URI, not album_infos, so it is changes to songs that get
        // reported to the base class.
        registContentObserver(Uri.parse("content://nubia.music.preset/audios"));
    }

    /**
     * Get loader to query database
     */
    @Override
    protected DataBrowseLoader getDataBrowseLoader() {
        // The URI, columns and letter column here must match what the album_infos provider
        // returns.
        return new DataBrowseLoader(getActivity(), Uri.parse("content://nubia.music.preset/album_infos"),
                dataCols, "album_letter");
    }

    /**
     * Get an instance of fragment
     */
    public static MyAlbumFragment newInstance(MyCategoryActivity mainActivity) {
        // Returns a new fragment with no arguments set.
        MyAlbumFragment f = new MyAlbumFragment();
        return f;
    }

    @Override
    protected void showActionbarItems(Menu menu) {
        // Order of these calls is the order the three items are added.
        showActionbarDeleteItem(menu);
        showActionbarAddPlaylistItem(menu);
        showActionbarAddPlayingItem(menu);
    }

    /**
     * Empty: in single-choice state this fragment adds no items of its own.
     */
    @Override
    protected void showActionbarSingleChooseItem(Menu menu) {
    }

    @Override
    protected void showActionbarMultiChooseItem(Menu menu) {
    }

    private void showActionbarDeleteItem(Menu menu) {
        MenuItem deleteItem = null;
        // findItem(10) guards against a second delete item when the menu is rebuilt on an existing
        // Menu.
        if (menu != null && (menu.findItem(10) == null)) {
            deleteItem = menu.add(0, 10, 0, R.string.delete_item);
			deleteItem.setIcon(R.drawable.bottommenu_delete);
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                   | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    private void showActionbarAddPlaylistItem(Menu menu) {
        MenuItem addPlaylistItem = null;
        if (menu != null && (menu.findItem(1) == null)) {
            addPlaylistItem = menu.add(0, 1, 0,
                    R.string.add_to_playlist);
            addPlaylistItem.setIcon(R.drawable.bottommenu_addtoplaylist);
            addPlaylistItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    private void showActionbarAddPlayingItem(Menu menu) {
        MenuItem addPlayingItem = null;
        // Uses id 26 with the add_to_playlist title but the add-to-playing icon.
        if (menu != null && (menu.findItem(26) == null)) {
            addPlayingItem = menu.add(0, 26, 0,
                    R.string.add_to_playlist);
            addPlayingItem.setIcon(R.drawable.bottommenu_addtoplaying);
            addPlayingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    protected String getUmengEventId() {
        // Event id and key are the same string, "MyAlbumFragment".
        return MyAlbumFragment.class.getSimpleName();
    }

	@Override
    protected String getUmengEventKey() {
        return MyAlbumFragment.class.getSimpleName();
    }

}
