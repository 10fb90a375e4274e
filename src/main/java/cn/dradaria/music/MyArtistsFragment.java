/*
 * Artist tab for BaseLetterListFragment. It provides the artist type and a DataBrowseLoader over
 * the artist_infos URI with dataCols, passing the artist_letter column name. In onCreate it
 * registers a content observer on the audios URI. A tap on a row opens ArtistDetailActivity with
 * that row's media id. The action bar receives delete, add-to-playlist and add-to-playing items,
 * each added at most once because of a findItem check.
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
 * My artists fragment, used in my category activity
 */
public class MyArtistsFragment extends BaseLetterListFragment {
    /**
     * Differs from the class name: TAG is "MyArtistFragment", while the Umeng id and key below are
     * "MyArtistsFragment".
     */
    public static final String TAG = "MyArtistFragment";

    /**
     * Data query columns for loader
     */
    private String[] dataCols = new String[]{
            ("artist_id"),
            ("artist"),
            ("artist_key"),
            ("artist_letter"),
            ("num_of_songs"),
			("avg_80_80"),
			("avg_120_120"),
			("avg_220_220"),
			("avg_330_330"),
			("avg_400_400"),
			("avg_640_640"),
			("avg_720_720"),
			("num_of_albums"),
    };

    /**
     * Return current fragment type
     * return artist fragment type
     */
    @Override
    protected Fragment_Type getFragmentType() {
        return Fragment_Type.TYPE_ARTIST;
    }

    /**
     * Get an instance of this fragment
     */
    public static MyArtistsFragment newInstance(MyCategoryActivity mainActivity) {
        // Returns a new fragment with no arguments set.
        MyArtistsFragment f = new MyArtistsFragment();
        return f;
    }

    /**
     * Item be clicked, go to artist detail
     */
    @Override
    protected void onListItemClick(View v, int position) {
        // Ignores taps on an empty list or a position past its end, so mMediaModelList is never
        // indexed out of range on the high side.
        if ((mAdapter.mMediaModelList.size() == 0)
                || (position >= mAdapter.mMediaModelList.size())) {
            return;
        }
        Intent intent = new Intent(mContext, ArtistDetailActivity.class);
        // The artist id goes out as a String under "artistid".
        intent.putExtra("artistid", String.valueOf(mAdapter.mMediaModelList.get(position).mMediaId));
        startActivity(intent);
    }

    /**
     * Get a loader for underly layer to query the database
     */
    @Override
    protected DataBrowseLoader getDataBrowseLoader() {
        // The URI, columns and letter column here must match what the artist_infos provider
        // returns.
        return new DataBrowseLoader(getActivity(), Uri.parse("content://nubia.music.preset/artist_infos"), dataCols,
                "artist_letter");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Watches the audios URI rather than artist_infos, so song changes are what get reported
        // to the base class.
        registContentObserver(Uri.parse("content://nubia.music.preset/audios"));
    }

    /**
     * Adds only the delete item, unlike showActionbarItems, which adds all three.
     */
    protected void showActionbarMoreItem(Menu menu) {
        showActionbarDeleteItem(menu);
    }

    @Override
    protected void showActionbarItems(Menu menu) {
        showActionbarDeleteItem(menu);
        showActionbarAddPlaylistItem(menu);
        showActionbarAddPlayingItem(menu);
    }

    @Override
    protected void showActionbarSingleChooseItem(Menu menu) {
    }

    @Override
    protected void showActionbarMultiChooseItem(Menu menu) {
    }

    private void showActionbarDeleteItem(Menu menu) {
        MenuItem deleteItem = null;
        // findItem(10) stops a duplicate delete item when the same Menu is filled again.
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
        // Id 26 carries the add_to_playlist title with the add-to-playing icon.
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
        // Event id and key both resolve to "MyArtistsFragment".
        return MyArtistsFragment.class.getSimpleName();
    }

	@Override
    protected String getUmengEventKey() {
        return MyArtistsFragment.class.getSimpleName();
    }

}
