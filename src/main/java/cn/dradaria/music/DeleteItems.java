/*
 * Confirms and deletes the chosen songs, choosing between two paths by the playlistid extra.
 * removeFromPlaylist deletes only playlistDatas rows. deleteTracks deletes each song's file, then
 * its musicInfos row, then drops its positions from the playback service's queue and shows a
 * count. Both paths build an IN clause with MusicUtils.inList and bind the ids through
 * MusicUtils.inArgs. Delete always finishes with RESULT_OK, even for an empty list; Cancel
 * finishes without setting a result.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.util.Arrays;

/**
 * Confirms and deletes the songs of the "items" extra (audio ids), showing the "description"
 * extra. With a "playlistid" extra the songs are only removed from that playlist; otherwise their
 * rows and local files are deleted, and they leave the play queue.
 */
public class DeleteItems extends Activity implements View.OnClickListener {
    private static final String TAG = "DeleteItems";

    private static final Uri MUSICINFOS_URI = Uri.parse("content://nubia.music.preset/musicInfos");

    private static final Uri AUDIOS_URI = Uri.parse("content://nubia.music.preset/audios");

    private static final Uri PLAYLISTDATAS_URI = Uri.parse("content://nubia.music.preset/playlistDatas");

    private long[] mItemList;

    /**
     * -1 when there is no playlistid extra, which selects full deletion.
     */
    private int mPlaylistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deleteitem);
        Bundle b = getIntent().getExtras();
        // Null when the extra is missing; onClick then deletes nothing.
        mItemList = b.getLongArray("items");
        mPlaylistId = b.getInt("playlistid", -1);
        ((TextView) findViewById(R.id.message)).setText(b.getString("description"));
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.delete:
            if (mItemList != null && mItemList.length > 0) {
                // Playlist id 0 still counts as a playlist; only a negative id deletes the songs
                // themselves.
                if (mPlaylistId >= 0) {
                    removeFromPlaylist();
                } else {
                    deleteTracks();
                }
            }
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.cancel:
            finish();
            break;
        default:
            break;
        }
    }

    private void removeFromPlaylist() {
        // Only the link rows between the playlist and the songs go; the songs and their files
        // stay.
        int count = getContentResolver().delete(PLAYLISTDATAS_URI,
                "playlist_id = ? AND audio_id IN " + MusicUtils.inList(mItemList),
                MusicUtils.inArgs(mItemList, String.valueOf(mPlaylistId)));
        BeanLog.d(TAG, "removeFromPlaylist() playlist=" + mPlaylistId + ", count=" + count);
    }

    /** The musicInfos trigger drops the songs from playlists, favourites and the saved queue. */
    private void deleteTracks() {
        // The paths are read before the rows are deleted, since afterwards the data column could
        // no longer be looked up.
        Cursor c = MusicUtils.query(this, AUDIOS_URI, new String[] { "data" },
                "_id IN " + MusicUtils.inList(mItemList), MusicUtils.inArgs(mItemList), null);
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                // Only existing regular files are deleted. A missing file is skipped, and a failed
                // delete is only logged; in both cases the row is still deleted below.
                if (path != null && new File(path).isFile() && !new File(path).delete()) {
                    BeanLog.w(TAG, "deleteTracks() can't delete " + path);
                }
            }
            c.close();
        }
        // count, the number of rows the provider reports deleted, picks the toast's plural form.
        int count = getContentResolver().delete(MUSICINFOS_URI, "_id IN " + MusicUtils.inList(mItemList),
                MusicUtils.inArgs(mItemList));
        // Without a bound service the queue is left as it is.
        if (MusicUtils.sService != null) {
            try {
                // the deleted songs leave the queue, which the service takes by position
                long[] queue = MusicUtils.sService.getQueue();
                // rows has room for every queue entry, found counts the matches, and copyOf trims
                // the array to them. For example, queue [7, 3, 7] with items {7} gives positions
                // [0, 2], so a song queued twice leaves both places.
                long[] rows = new long[queue.length];
                int found = 0;
                for (int i = 0; i < queue.length; i++) {
                    for (long id : mItemList) {
                        if (queue[i] == id) {
                            rows[found++] = i;
                        }
                    }
                }
                MusicUtils.sService.removeListTracks(Arrays.copyOf(rows, found));
            } catch (RemoteException e) {
                BeanLog.e(TAG, "deleteTracks() " + e);
            }
        }
        ToastUtil.showMessage(this, getResources().getQuantityString(R.plurals.NNNtracksdeleted, count, count));
    }
}
