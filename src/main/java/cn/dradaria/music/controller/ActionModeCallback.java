/*
 * Adapts ActionMode.Callback to the nested IActionModeListener: each of the four callbacks passes
 * its arguments unchanged to the listener given at construction and returns the listener's result.
 * The listener is not null-checked, so a null listener throws on the first callback.
 */
package cn.dradaria.music.controller;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Forwards ActionMode callbacks to an IActionModeListener.
 */
public class ActionModeCallback implements ActionMode.Callback {

    /**
     * Set once by the constructor and never reassigned.
     */
    private IActionModeListener mListener;

    public ActionModeCallback(IActionModeListener listener) {
        mListener = listener;
    }

    /**
     * These fragment codes (music 0, artist 1, album 2, playlist 3) are not read anywhere in this
     * class.
     */
    public static final int MY_ARTIST_FRAGMENT = 1;

    public static final int MY_ALBUM_FRAGMENT = 2;

    public static final int MY_PLAYLIST_FRAGMENT = 3;

    public static final int MY_MUSIC_FRAGMENT = 0;

    public interface IActionModeListener {

        public boolean onPrepareActionMode(ActionMode mode, Menu menu);

        public boolean onCreateActionMode(ActionMode mode, Menu menu);

        public void onDestroyActionMode(ActionMode mode);

        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item);

    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        return mListener.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return mListener.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mListener.onDestroyActionMode(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mListener.onPrepareActionMode(mode, menu);
    }
}
