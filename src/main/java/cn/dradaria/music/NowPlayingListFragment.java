/*
 * Shows the playback service's current queue as a list, binding to the service the first time the
 * view is created. Once connected, it builds the list, scrolls to the queue position and registers
 * a receiver for meta-changed and queue-changed broadcasts. Meta changes redraw the rows so the
 * play indicator moves, and queue changes rebuild the list. queueChanged works on a worker thread:
 * it reads the queue ids, loads the matching audio rows, merges in download status and paths, and
 * posts the models in queue order to the adapter through mHandler. Taps, removals and clearing go
 * back to the service through MusicUtils.sService. onDestroy unbinds, unregisters the receiver and
 * dismisses the clear dialog.
 */
package cn.dradaria.music;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BasePlayListFragment;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowPlayingListFragment extends BasePlayListFragment implements
        ServiceConnection {

    /**
     * Set on the first connection from MusicUtils.sService, not from the binder passed to
     * onServiceConnected.
     */
    private IMediaPlaybackService mService;
    /**
     * A non-null token means a bind has already been requested. It stops a recreated view from
     * binding a second time.
     */
    private MusicUtils.ServiceToken mToken;
    /**
     * Records whether mNowPlayingListener is registered, so onDestroy unregisters it only in that
     * case.
     */
    private boolean mReceiverRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (mToken == null) {
            mToken = MusicUtils.bindToService(getActivity(), this);
        } else if (mService != null) {
            // Already bound, so onServiceConnected does not run again: fill the new list here.
            queueChanged();
        }

        return v;
    }

    /**
     * The list is handed to the adapter inside a Runnable posted through mHandler, not set
     * directly from the worker thread. null is passed on errors and for an empty queue. Nothing
     * happens when mHandler is null, or when mAdapter is null once the Runnable runs.
     */
    private void setData(final List<MusicModel> list) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.setData(list);
                    }
                }
            });
        }
    }

    @SuppressLint("UseSparseArrays")
    public void queueChanged() {
        // When mIsLoading is true, the call returns without starting another load.
        if (!mIsLoading) {
            showLoadingData();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    long[] list;
                    try {
                        // A failed remote call shows an empty list instead of throwing out of the
                        // worker.
                        list = mService.getQueue();
                    } catch (RemoteException ex) {
                        setData(null);
                        return;
                    }
                    if (list == null || list.length == 0) {
                        setData(null);
                        return;
                    }
                    Map<Long, MusicModel> localMusicMap = new HashMap<Long, MusicModel>();
                    List<MusicModel> msongList = new ArrayList<MusicModel>();
                    // For a queue [5, 9, 3] the selection becomes "_id IN (5,9,3)".
                    StringBuilder where = new StringBuilder();
                    where.append("_id" + " IN (");
                    for (int i = 0; i < list.length; i++) {
                        where.append(list[i]);
                        if (i < list.length - 1) {
                            where.append(",");
                        }
                    }
                    where.append(")");
                    // The query has no sort order, so rows come back in provider order. They are
                    // keyed by media id here and put back into queue order further down.
                    Cursor mCursor = mContext.getContentResolver().query(
                            Uri.parse("content://nubia.music.preset/audios"),
                            mCursorCols, where.toString(), null, null);

                    BeanLog.v(
                            "basepalylist",
                            (System.currentTimeMillis() - start)
                                    + " query nowplaying time 1");
                    // A null or empty cursor leads to the else branch, which shows an empty list.
                    if (mCursor != null && mCursor.getCount() != 0) {
                        mCursor.moveToFirst();
                        List<Long> id_list = new ArrayList<Long>();
                        do {
                            MusicModel musicModel = new MusicModel(
                                    mContext);
                            // Rows that createFromCursor rejects are dropped. For a model whose
                            // mAudioType is 1, mSongId is also parsed as a long for the download
                            // lookup, and any id that fails to parse is skipped without notice.
                            if (musicModel.createFromCursor(mContext, mCursor)) {
                                if (musicModel.mAudioType == 1) {
                                    try {
                                        id_list.add(Long
                                                .parseLong(musicModel.mSongId));
                                    } catch (Exception e) {
                                    }
                                }
                                localMusicMap.put(musicModel.mMediaId,
                                        musicModel);
                            }
                        } while (mCursor.moveToNext());
                        if (mCursor != null) {
                            mCursor.close();
                        }
                        BeanLog.v(
                                "basepalylist",
                                (System.currentTimeMillis() - start)
                                        + " query nowplaying time 2");
                        // The download rows are read by position: column 0 is status, column 1 is
                        // the path URI and column 2 is the music id. Both maps are keyed by the id
                        // as a string so they can be looked up with mSongId.
                        Cursor mCursor_d = MusicUtils.getDownloadInfoOfSongs(
                                mContext, id_list);
                        Map<String, Integer> downloadMap = new HashMap<String, Integer>();
                        Map<String, String> downloadPathmap = new HashMap<String, String>();
                        if (mCursor_d != null && mCursor_d.getCount() > 0) {
                            mCursor_d.moveToFirst();
                            do {
                                int status = mCursor_d.getInt(0);
                                String uri = mCursor_d.getString(1);
                                long music_id = mCursor_d.getLong(2);
                                // Only positive statuses and non-empty paths are kept. Other rows
                                // leave the model's own values untouched.
                                if (status > 0) {
                                    downloadMap.put(String.valueOf(music_id),
                                            status);
                                }
                                if (!TextUtils.isEmpty(uri)) {
                                    downloadPathmap.put(String.valueOf(music_id), uri);
                                }
                            } while (mCursor_d.moveToNext());
                        }
                        if (mCursor_d != null) {
                            mCursor_d.close();
                        }

                        // Walking the queue array, not the cursor, puts the models back into queue
                        // order. Ids with no matching row are skipped. If an id appears twice, as
                        // in [5, 9, 5], the same model object is added twice.
                        for (int i = 0; i < list.length; i++) {
                            if (localMusicMap.get(list[i]) != null) {
                                MusicModel musicModel = localMusicMap
                                        .get(list[i]);
                                // Values from the download table replace the path and status the
                                // model read from the audio row.
                                if (downloadPathmap.get(musicModel.mSongId) != null) {
                                    musicModel.mSongPath = downloadPathmap.get(musicModel.mSongId);
                                }
                                if (downloadMap.get(musicModel.mSongId) != null) {
                                    musicModel.mSongStatus = downloadMap
                                            .get(musicModel.mSongId);
                                }

                                // A file found at the download path built from artist, album and
                                // title overrides the previous step. The status becomes 200, the
                                // path is replaced and the model is marked downloaded.
                                String path = MusicUtils.getDownLoadMusicPath(
                                        getActivity(), musicModel.mArtist,
                                        musicModel.mAlbum, musicModel.mTitle);
                                if (path != null && !TextUtils.isEmpty(path)
                                        && (new File(path).exists())) {
                                    musicModel.mSongStatus = 200;
                                    musicModel.mSongPath = path;
                                    musicModel.mIsDownload = true;
                                }
                                msongList.add(musicModel);
                            }
                        }
                        BeanLog.v(
                                "basepalylist",
                                (System.currentTimeMillis() - start)
                                        + " query nowplaying time 3");
                        setData(msongList);
                    } else {
                        setData(null);
                        if (mCursor != null) {
                            mCursor.close();
                        }
                    }
                }
            };
            thread.start();

        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first connection assigns mService. Later reconnects keep the existing
        // reference.
        if (mService == null) {
            mService = MusicUtils.sService;
        }
        BeanLog.v("basepalylist", "nowplaying onServiceConnected");
        // The list load starts before the receiver is registered, and the service's current
        // position is then selected. It is 0 when the remote call fails.
        queueChanged();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.dradaria.music.preset.metachanged");
        filter.addAction("cn.dradaria.music.preset.queuechanged");
        int position = 0;
        try {
            position = MusicUtils.sService.getQueuePosition();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        setSelection(position);
        // The receiver is registered with a copy of the filter. The flag records that onDestroy
        // must unregister it.
        mContext.registerReceiver(mNowPlayingListener, new IntentFilter(filter));
        mReceiverRegistered = true;
        // Calling onReceive directly with a meta-changed intent redraws the rows once right away,
        // without waiting for the first broadcast.
        mNowPlayingListener.onReceive(mContext, new Intent("cn.dradaria.music.preset.metachanged"));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicUtils.unbindFromService(mToken);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered. That happens here when the service never connected, so the flag guards the
        // call.
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mNowPlayingListener);
            mReceiverRegistered = false;
        }
        if (mClearDialog != null) {
            mClearDialog.dismiss();
        }
    }

    /**
     * Only the row whose position equals the service's queue position shows the indicator. If the
     * remote call fails, the indicator is hidden.
     */
    @Override
    protected void setPlayIndicator(View view, int position) {
        try {
            if (position == mService.getQueuePosition()) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void listItemClickOption(ListView l, View v, int position, long id) {
        playSong(position);

    }

    /**
     * Moves the service's queue position to the tapped index. Nothing happens when the service is
     * not bound, and a remote failure is ignored.
     */
    @Override
    protected void startPlay(int position) {
        if (MusicUtils.sService != null) {
            try {
                MusicUtils.sService.setQueuePosition(position);
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Passes the chosen ids to the service. A null or empty array sends nothing.
     */
    @Override
    public void removeItem(long[] list, boolean flag) {
        if (list != null && list.length > 0) {
            try {
                MusicUtils.sService.removeListTracks(list);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private NubiaAlertDialog mClearDialog;

    /**
     * The event is recorded on every call, even when the list is empty. The confirmation dialog is
     * built only once, the first time there are tracks, and is reused after that.
     */
    public void removeAllTracks() {
        if (mTrackList != null) {
            doUmengEvent(getUmengEventId(), getUmengEventKey(),
                    "clear_playing_list");
            int count = mTrackList.getCount();
            if (count > 0 && mClearDialog == null) {
                mClearDialog = MusicUtils.createClearRemindDialog(mContext,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The range is computed when the user confirms, from the list
                                // count at that moment. With 12 tracks, removeTracks(0, 11) clears
                                // the whole queue.
                                if (MusicUtils.sService != null) {
                                    try {
                                        MusicUtils.sService.removeTracks(0,
                                                mTrackList.getCount() - 1);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();

                                    }
                                }
                                dialog.dismiss();
                            }
                        }, mContext.getResources().getString(
                                R.string.clear_playlist));
            }
            // The dialog is shown only when there is at least one track, and in that case it was
            // created above if it did not exist yet.
            if (count > 0) {
                mClearDialog.show();
            }
        }

    }

    @Override
    protected void loadAdapterData() {
        queueChanged();
    }

    /**
     * Meta-changed only redraws the visible rows so the play indicator follows the playing song.
     * Queue-changed rebuilds the whole list.
     */
    private BroadcastReceiver mNowPlayingListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.dradaria.music.preset.metachanged")) {
                getListView().invalidateViews();
            } else if (intent.getAction().equals("cn.dradaria.music.preset.queuechanged")) {
                BeanLog.v("basepalylist", "nowplaying queue changed");
                queueChanged();
            }
        }
    };

    /**
     * Records an event under this fragment's id and key, using the key the caller supplies.
     */
    @Override
    public void doUmengCallback(String key) {
        doUmengEvent(getUmengEventId(), getUmengEventKey(), key);
    }

    /**
     * The event id and key are both the simple class name "NowPlayingListFragment".
     */
    @Override
    protected String getUmengEventId() {
        return NowPlayingListFragment.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return NowPlayingListFragment.class.getSimpleName();
    }
}
