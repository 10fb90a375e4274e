/*
 * Renames one playlist row through the library provider. getProposedName reads the id from the
 * intent and remembers it with the current name. save then compares the entered name with that
 * name, refuses a name that another playlist already uses, and otherwise writes the new name
 * before closing with RESULT_OK.
 */
package cn.dradaria.music;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

/**
 * Renames the playlist whose id is the "rename" extra. The name of another playlist is refused.
 */
public class RenamePlaylist extends CreatePlaylistActivity {
    private static final String TAG = "RenamePlaylist";

    private long mRenameId;

    private String mOriginalName;

    /** The playlist's current name, or null (the screen then closes) when it is gone. */
    @Override
    protected String getProposedName() {
        // With the extra missing, the id is -1 and the lookup is still made for that id.
        mRenameId = getIntent().getLongExtra("rename", -1);
        Cursor c = MusicUtils.query(this, ContentUris.withAppendedId(PLAYLISTS_URI, mRenameId),
                new String[] { "playlist_name" }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mOriginalName = c.getString(0);
            }
            c.close();
        }
        return mOriginalName;
    }

    @Override
    protected void save(String name) {
        // An unchanged name skips the lookup and the update but still closes the screen with
        // RESULT_OK.
        if (!name.equals(mOriginalName)) {
            long id = idForPlaylist(this, name);
            // A match on this playlist's own id is let through. A match on any other id shows the
            // toast and leaves the screen open.
            if (id >= 0 && id != mRenameId) {
                ToastUtil.showMessage(this, R.string.playlist_exisit);
                return;
            }
            Uri uri = ContentUris.withAppendedId(PLAYLISTS_URI, mRenameId);
            ContentValues values = new ContentValues();
            values.put("playlist_name", name);
            // The update count is only logged, and the renamed toast shows whatever it is.
            int count = getContentResolver().update(uri, values, null, null);
            BeanLog.d(TAG, "save() name=" + name + ", count=" + count);
            ToastUtil.showMessage(this, R.string.playlist_renamed_message);
        }
        setResult(RESULT_OK);
        finish();
    }
}
