/*
 * Shows finished downloads (rows with status '200' in the download table, newest first) and lets
 * the user play, delete or clear them. loadData queries on a background thread, turns each row
 * into a MusicModel through getModelFromDownloadHistory, and posts the list to the adapter through
 * mHandler. A reload follows each resume, each download-complete broadcast, each delete that
 * removed rows, and each song fetched by SongInfoListener. Playback uses a local media id when one
 * resolves; otherwise it fetches the song asynchronously through the search manager. Both
 * receivers registered in onCreateView are unregistered in onDestroy.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.base.BasePlayListFragment;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.api.NubiaSearchManager;
import cn.dradaria.music.sdk.data.ImageUrlEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PermissionInfoEntry;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.util.BeanLog;

import com.dradaria.widget.NubiaAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadHistoryFragment extends BasePlayListFragment {
    /**
     * Created in onCreateView and handed to every asynchronous song lookup that startPlay starts.
     */
    private SongInfoListener mListener;
    /**
     * Built on the first clearHistory call, then reused for later calls, and dismissed in
     * onDestroy.
     */
    private NubiaAlertDialog mClearDialog;
    public static final String TAG = "DownloadHistoryFragment";
    public static final int MAXHISTORYNUM = 100;
    /**
     * Holds the fragment only through a WeakReference, so a lookup still pending after the
     * fragment is collected finds null and does nothing.
     */
    private static final class SongInfoListener implements NubiaSearchManager.INubiaGetsongListener {
        private WeakReference<DownloadHistoryFragment> fragmentRef;

        public SongInfoListener(DownloadHistoryFragment fragment) {
            // A null fragment leaves fragmentRef null, and onGetSong then ignores every result.
            if (fragment != null) {
                fragmentRef = new WeakReference<DownloadHistoryFragment>(fragment);
            }
        }

        @Override
        public void onGetSong(int state, MusicEntry song) {
            // state is only logged, never checked; any non-null song is processed.
            BeanLog.v(TAG, state + " get song info");
            if (fragmentRef != null && song != null) {
                DownloadHistoryFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    BeanLog.v(TAG, song.mImageUrlEntry.mImageUrl_220_220 + " get song info");
                    // Stores the fetched details, queues the song by its network id, then reloads
                    // the list so the rows reflect the stored info.
                    MusicUtils.insertSongInfo2(fragment.mContext, song);
                    MusicUtils.addNetToNowingPlaying(fragment.mContext, song.mSongId);
                    fragment.loadData();
                }
            }
        }

        /**
         * Left empty because this fragment only requests single songs.
         */
        @Override
        public void onGetSongList(int code, List<MusicEntry> songs) {

        }

    }

    /**
     * Reloads the history when a download finishes so the new file appears without leaving the
     * screen.
     */
    private BroadcastReceiver mDownloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DOWNLOADCOMPLETE_BROADCAST")) {
                BeanLog.v(TAG, "downlaod complete receive");
                loadData();
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView, so the flag is already true while the base class builds
        // the view.
        mHaslocalDownload = true;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        IntentFilter f = new IntentFilter();
        f.addAction("cn.dradaria.music.preset.metachanged");
        getActivity().registerReceiver(mReceiver, new IntentFilter(f));
        // Calling onReceive directly refreshes the rows once right away instead of waiting for the
        // first metachanged broadcast.
        mReceiver.onReceive(getActivity(), new Intent("cn.dradaria.music.preset.metachanged"));
        mListener = new SongInfoListener(this);
        IntentFilter f2 = new IntentFilter();
        f2.addAction("DOWNLOADCOMPLETE_BROADCAST");
        getActivity().registerReceiver(mDownloadCompleteReceiver, f2);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so downloads that finished while the fragment was hidden show
        // up.
        loadData();
    }

    // for download history. load data async
    private void loadData() {
        // The loading state is shown on the calling thread; the query runs on a new thread and
        // only the adapter update is posted back through mHandler.
        showLoadingData();
        new Thread() {
            @Override
            public void run() {
                StringBuilder selection = new StringBuilder();
                // Selects completed downloads; the "last_mod desc" order puts the most recently
                // modified rows first.
                selection.append("status='200'");
                MusicDBHelper musicDBHelper=MusicDBHelper.getInstance(mContext, "nubiaMp3DB.db", 2);
                Cursor cursor = musicDBHelper.query(MusicDBConfig.DownloadItemColumns.getContentUri(),
                        null,
                        selection.toString(),
                        null,
                        "last_mod desc");
                // A null or empty cursor clears the adapter with null rather than an empty list.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            mAdapter.setData(null);
                        }
                    });
                } else {
                    final List<MusicModel> songs = new ArrayList<MusicModel>();
                    while (cursor.moveToNext()) {
                        // Each call reads the cursor's current row, so it must stay inside the
                        // moveToNext loop.
                        songs.add(getModelFromDownloadHistory(cursor));

                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            mAdapter.setData(songs);
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * Resolves a playable media id in order: first by file path, then by song id, and falls back
     * to a network entry. Example: path "/sdcard/a.mp3" unknown to the path lookup and song id 123
     * unknown to the id lookup gives mMediaId -1, mIsLocal false, mAudioType 1, a minimal
     * MusicEntry as entryObj, and status 200 only if the file exists.
     */
    private MusicModel getModelFromDownloadHistory(Cursor c) {
        MusicModel model = new MusicModel(mContext);
        // Only song_id uses getColumnIndexOrThrow; the other columns use getColumnIndex, which
        // returns -1 when a column is missing.
        long songId = c.getLong(c.getColumnIndexOrThrow("song_id"));
        String path = c.getString(c.getColumnIndex("_data"));
        long dhistoryid = getAudioIdByData(path);
        BeanLog.v(TAG, dhistoryid + " dhistoryid " + path);
        String trackname = c.getString(c.getColumnIndex("track_title"));
        String artistName = c.getString(c.getColumnIndex("artist"));
        String albumName = c.getString(c.getColumnIndex("album"));
        model.mMediaId = dhistoryid;
        model.mData = path;
        model.mTitle = trackname;
        model.mArtist = artistName;
        model.mSubTitle = artistName;
        model.mSongId = String.valueOf(songId);
        model.mAlbum = albumName;
        // -1 means no media entry matched the file path.
        if (dhistoryid == -1) {
            model.mMediaId = MusicUtils.getAudioIdBySongId(mContext,model.mSongId );
            if (model.mMediaId==-1) {
                model.mIsLocal = false;
                // The entry carries only id, name, album and artist, plus empty image and
                // permission objects, so startPlay can fetch full details later.
                MusicEntry musicEntry=new MusicEntry();
                musicEntry.mSongId = model.mSongId;
                musicEntry.mSongName = model.mTitle;
                musicEntry.mAlbumName = model.mAlbum;
                musicEntry.mArtistName = model.mArtist;
                ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                musicEntry.mImageUrlEntry = imageUrlEntry;
                PermissionInfoEntry info=new PermissionInfoEntry();
                musicEntry.mPermissEntry = info;
                model.entryObj = musicEntry;
                BeanLog.v(TAG, "invalid id "+model.mTitle );
                model.mIsDownload=false;
                model.mAudioType=1;
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    model.mSongPath = path;
                    // 设置为完成状态
                    if (file.exists()) {
                        // The file still exists even though no path match was found, so the row is
                        // marked complete.
                        model.mSongStatus = 200;
                    }
                }
            }else {
                // The song id matched a media entry, so the row counts as local even when its file
                // is gone.
                model.mIsLocal = true;
                BeanLog.v(TAG, "invalid id 11");
                if (TextUtils.isEmpty(path)) {
                    model.mAudioType=1;
                } else {
                    File file = new File(path);
                    // Audio type 0 only when the file is present; a missing file or empty path
                    // gives type 1.
                    if (file.exists()) {
                        model.mSongStatus = 200;
                        model.mAudioType=0;
                    }else {
                        model.mAudioType=1;
                    }
                }
                model.mSongPath = path;
            }
        } else {
            // With a path match, the existing file decides whether the row stays local or becomes
            // a network entry.
            if (path != null && !TextUtils.isEmpty(path)) {
                File file = new File(path);
                // 设置为完成状态
                if (file.exists()) {
                    model.mIsDownload = true;
                    model.mIsLocal = true;
                    model.mAudioType=0;
                    model.mSongPath = path;
                    model.mSongStatus = 200;
                } else {
                    // The media entry matched but the file is gone, so the id is reset to -1 and
                    // startPlay takes the network route.
                    model.mMediaId = -1;
                    MusicEntry musicEntry=new MusicEntry();
                    musicEntry.mSongId = model.mSongId;
                    musicEntry.mSongName = model.mTitle;
                    musicEntry.mAlbumName = model.mAlbum;
                    musicEntry.mArtistName = model.mArtist;
                    ImageUrlEntry imageUrlEntry = new ImageUrlEntry();
                    musicEntry.mImageUrlEntry = imageUrlEntry;
                    PermissionInfoEntry info=new PermissionInfoEntry();
                    musicEntry.mPermissEntry = info;
                    model.entryObj = musicEntry;
                    model.mIsDownload=false;
                    model.mIsLocal = false;
                    model.mAudioType=1;
                }
            }
        }
        return model;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        // Unregistered without a null check, since the field is assigned at construction.
        mContext.unregisterReceiver(mDownloadCompleteReceiver);
        if (mClearDialog != null) {
            mClearDialog.dismiss();
        }
    }

    @Override
    public void listItemClickOption(ListView l, View v, int position, long id) {
        playSong(position);
    }

    @Override
    public void removeItem(long[] ids, boolean isAlbum) {
        // isAlbum is ignored; the ids are treated as adapter positions, not database ids.
        deleteItem(ids);
    }

    // delete item from database. async
    private void deleteItem(final long[] ids) {
        new Thread() {
            @Override
            public void run() {
                // Checked on the worker thread; a null id array or empty adapter data ends the
                // delete with no reload.
                if (ids == null || mAdapter.getData() == null) {
                    return;
                }
                StringBuilder selection=new StringBuilder();
                final List<String> songs = new ArrayList<String>();
                for(int i=0;i<ids.length;i++ ){
                    // Each id is cast to an int and read as an adapter position, which is how
                    // clearHistory passes 0..count-1.
                    Object item = mAdapter.getItem((int)ids[i]);
                    if (item !=null && item instanceof MusicModel) {
                        // Items with an empty song id are skipped and stay in the table.
                        if(!TextUtils.isEmpty(((MusicModel) item).mSongId)){
                            songs.add(((MusicModel) item).mSongId);
                        }
                    }
                }
                StringBuilder stringBuilder=new StringBuilder();
                int size=songs.size();
                // Joins ids with ", ", so ["12", "34"] gives the selection "song_id in ( 12, 34
                // )".
                for(int i=0;i<size;i++){
                  if(i==size-1){
                      stringBuilder.append(songs.get(i));
                  }else{
                      stringBuilder.append(songs.get(i)+", ");
                  }
                }
                selection.append("song_id in ( ").append(stringBuilder).append(" )");
                BeanLog.v(TAG, "delete downloadhistory "+selection);
                MusicDBHelper musicDBHelper=MusicDBHelper.getInstance(mContext, "nubiaMp3DB.db", 2);
                final int delete = musicDBHelper.delete(MusicDBConfig.DownloadItemColumns.getContentUri(),
                        selection.toString(), null);
                // The list reloads only when at least one row was removed; the reload is posted to
                // mHandler so loadData starts on the handler's thread.
                if(delete>0){
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            BeanLog.v(TAG, "delete download history "+delete);
                            loadData();
                        }
                    });
                }
            }
        }.start();
    }

    // delete all download history
    public void clearHistory() {
        // Nothing to clear when the adapter is missing or empty, so no dialog is shown.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        if (mClearDialog == null) {
            mClearDialog = MusicUtils.createClearRemindDialog(mContext, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Fills the array with every current position 0..count-1, so deleteItem
                    // removes each listed song that has a song id.
                    long[] ids = new long[mAdapter.getCount()];
                    if (ids.length == 0) {
                        return;
                    }
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = i;
                    }
                    deleteItem(ids);
                    dialog.dismiss();
                }
            }, mContext.getResources().getString(R.string.clear_downloadhistory));
        }
        mClearDialog.show();
    }

    @Override
    protected void loadAdapterData() {
        // do nothing
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the visible rows so setPlayIndicator runs again for the newly playing track.
            if (mTrackList != null) {
                mTrackList.invalidateViews();
            }
        }
    };

    @Override
    protected void setPlayIndicator(View v, int position) {
        // The indicator is visible only when the service is bound, the current audio id is not -1,
        // and it equals the row's mMediaId; network rows carry -1, so they never match.
        if (MusicUtils.sService != null) {
            try {
                long currentAudioId = MusicUtils.sService.getAudioId();// current audio id
                Object item = mAdapter.getItem(position);
                if (item != null && item instanceof MusicModel) {
                    long mMediaId = ((MusicModel)item).mMediaId;
                    if (currentAudioId != -1 && mMediaId == currentAudioId) {
                        v.setVisibility(View.VISIBLE);
                        return;
                    }
                    v.setVisibility(View.GONE);
                }
                // A non-MusicModel item leaves the view's visibility unchanged; a RemoteException
                // falls through and hides it.
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        v.setVisibility(View.GONE);
    }

    @Override
    protected void startPlay(int position) {
        Object item = mAdapter.getItem(position);
        if (item != null && item instanceof MusicModel) {
            final MusicModel model = (MusicModel)item;
            // A resolved media id is queued locally; otherwise a network lookup starts only when
            // the entry is missing or has no artist id, and playback continues from
            // SongInfoListener.
            if (model.mMediaId != -1) {
                MusicUtils.addLocalToNowingPlaying(mContext, model.mMediaId);
            } else {
                if (model.getEntry() == null
                        || TextUtils.isEmpty(((MusicEntry) model.getEntry()).mArtistId)) {
                    NubiaSearchManager ms;
                    try {
                        ms = NubiaSearchManager.getInstance(mContext);
                    } catch (Exception e) {
                        // If the search manager cannot be obtained, the tap is dropped with no
                        // message.
                        return;
                    }
                    BeanLog.v(TAG, "download history startPlay");
                    ms.getSongByIdAsync(model.mSongId, mListener);
                }
            }
        }
    }

    @Override
    public long getNetSongId(int position) {
        Object item = mAdapter.getItem(position);
        if (item != null && item instanceof MusicModel) {
            // mSongId was built with String.valueOf(long) in getModelFromDownloadHistory, so it
            // parses back to the same number.
            long songId = Long.valueOf(((MusicModel)item).mSongId);
            return songId;
        }
        return -1;
    }

    @Override
    public void doUmengCallback(String eventName) {
        // Event id and key are both the class's simple name, "DownloadHistoryFragment".
        doUmengEvent(getUmengEventId(), getUmengEventKey(), eventName);
    }

    @Override
    protected String getUmengEventId() {
        return DownloadHistoryFragment.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return DownloadHistoryFragment.class.getSimpleName();
    }
}
