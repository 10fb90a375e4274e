/*
 * Shows the user's playlists as a grid with a fixed "my favorite" entry first and a "create
 * playlist" entry last, and lets the user select playlists to delete, rename, add to another
 * playlist or add to the now-playing queue. Loading goes through three threads: loadData starts an
 * asynchronous provider query, QueryHandler hands the finished cursor to SyncHandler on a
 * background HandlerThread, and parseData rebuilds mModelList there before signalling mHandler to
 * call onComplete. A content observer reruns the same load whenever the watched provider URI
 * changes. Long-clicking an item starts an action mode whose menu and select-all toggle follow the
 * checked set kept in the adapter.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.controller.ActionModeCallback;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.sdk.model.PlaylistModel;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.CommonControlUtil;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;

import com.dradaria.widget.NubiaSelectAll;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Handler.Callback and View.OnClickListener, but its own handlers for both do no work;
 * the handlers that do work are the inner mHandler, SyncHandler and the action-mode listeners.
 */
public class MyPlaylistFragment extends BaseMyPlaylistFragment implements Handler.Callback, View.OnClickListener {
    public static final String TAG = "BaseMyPlaylistFragment";
    
    /**
     * Message code that carries a cursor from QueryHandler to SyncHandler for parsing on the
     * background thread.
     */
    private static final int DECODE_DATA_INFO = 3;
    
    /**
     * Message code that parseData sends to mHandler once mModelList has been rebuilt.
     */
    private static final int NOTIFY_UI_CHANGE = 4;

    /**
     * Created in onCreate from the activity's content resolver; loadData passes it to
     * getPlaylistCursor so the query runs asynchronously.
     */
    private QueryHandler mQueryHandler = null;
    
    /**
     * Bound to the looper of mSyncThread, so parseData never runs on the thread that called
     * loadData.
     */
    private SyncHandler mSyncHandler;
    
    /**
     * Started in onCreate and quit from inside its own queue in onDestroy.
     */
    private HandlerThread mSyncThread;
    
    /**
     * Format string for the "n selected" label in the action mode; updateSelectedNum fills it with
     * the checked count.
     */
    private String mChooseFormat;
    
    /**
     * These values serve both as action-mode menu item ids (delete, rename, add to playlist, add
     * to playing) and as request codes for startActivityForResult (edit, rename, create).
     */
    private static final int DELETE_PLAYLIST = 25;
    private static final int EDIT_PLAYLIST = 26;
    private static final int RENAME_PLAYLIST=27;
    private static final int CREATE_PLAYLIST = 28;
    private static final int ADD_TO_PLAYLIST=29;
    private static final int ADD_TO_PLAYING = 30;
    
    
    String[] mCursorCols = new String[] {
            "_id",
            "artist",
            "album",
            "title",
            "data",
            "album_id",
            "artist_id",
            "type",
            "music_id",
            "song_id" };

    /**
     * Set once in onAttach; the action-mode callbacks cast mContext to IPlaybarForceGoneListener
     * only when this is true.
     */
    private boolean mIsHasPlaybarForceGoneListener = false;
    
    
    
    /**
     * mContext is set here from getActivity(), so every later use of mContext refers to the
     * attached activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = getActivity();
        if (IPlaybarForceGoneListener.class.isAssignableFrom(activity.getClass())) {
            mIsHasPlaybarForceGoneListener = true;
        }
    }
    
    /**
     * Returns false when the fragment is detached and true otherwise; it dispatches nothing on
     * msg.what.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(getActivity() == null)
            return false;
        
        return true;
    }
    
    public static MyPlaylistFragment newInstance(MyCategoryActivity myCategoryActivity) {  
        MyPlaylistFragment playlistFragment = new MyPlaylistFragment();  
        return playlistFragment;
    }  
    

    
    /**
     * Created with no looper argument, so it uses the looper of the thread that constructs the
     * fragment; onComplete therefore runs there and not on the sync thread.
     */
    private Handler mHandler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case NOTIFY_UI_CHANGE:
                onComplete();
                break;
            default:
                break;
            }
        }
    };
    

    /**
     * Static, with a weak reference, so a queued message on the background looper does not keep
     * the fragment alive. If the fragment is already gone, the cursor is closed without parsing.
     */
    private static final class SyncHandler extends Handler {
        /**
         * Cleared in onDestroy; QueryHandler also reads it to decide whether a new cursor is still
         * worth queueing.
         */
        private WeakReference<MyPlaylistFragment> fragmentRef;

        public SyncHandler(MyPlaylistFragment fragment, Looper looper) {
            super(looper);
            fragmentRef = new WeakReference<MyPlaylistFragment>(fragment);
        }

        
        /**
         * Each cursor that reaches this method is closed, either by parseData or here when the
         * fragment has already been released.
         */
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyPlaylistFragment fragment = fragmentRef.get();
            switch (msg.what) {
            case DECODE_DATA_INFO:
                if (fragment != null)
                    fragment.parseData((Cursor) msg.obj);
                else if (msg.obj != null)
                    ((Cursor) msg.obj).close();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Synchronized so two queued parses cannot interleave their edits of mModelList. The rebuilt
     * list always holds the favorite entry, then each playlist row whose type is known and whose
     * createFromCursor succeeds, then the create entry, so it has at least two items even for a
     * null or empty cursor.
     */
    private synchronized void parseData(Cursor cursor) {

        PlaylistModel model = null;
        
        
        // The list is cleared and rebuilt from scratch, so a reload after a provider change
        // replaces the rows instead of appending to them.
        mModelList.clear();
        // leading "my favorite" entry
        PlaylistModel mFavorite_item = new PlaylistModel(mContext, 10);
        mModelList.add(mFavorite_item);
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                // Example: a row of stored type 3 becomes a model of type 5, which itemClick later
                // opens through openPlaylist like types 0 and 4.
                int cursorType = MediaModel.getPlayListType(mContext, cursor);
                // map the stored playlist type to the model type shown in the grid
                switch (cursorType) {
                    case 1:
                    case 2:
                        model = new PlaylistModel(mContext, 0);
                        break;
                    case 3:
                        model = new PlaylistModel(mContext, 5);
                        break;
                    case 4:
                    case 6:
                        model = new PlaylistModel(mContext, 4);
                        break;
                    default:
                        BeanLog.d(TAG, "There is no the definition of the playlist. The type is " + cursorType);
                        // Inside a do-while, continue jumps to the moveToNext condition, so an
                        // unknown type skips only this row and does not reach createFromCursor
                        // with a model left over from an earlier row.
                        continue;
                }                
                
                // Rows that createFromCursor rejects are dropped silently; only accepted rows get
                // the image size and join the grid.
                if(model.createFromCursor(mContext, cursor)){
                    model.setImageSize(mContext.getResources().getString(R.string.pic_220));
                    mModelList.add(model);
                }                

            } while (cursor.moveToNext());
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        // trailing "create playlist" entry
        PlaylistModel mAdd_item = new PlaylistModel(mContext, 11);
        mAdd_item.setImageSize(mContext.getResources().getString(R.string.pic_220));
        mModelList.add(mAdd_item);

        
        // Any pending UI notification is removed first, so several parses finishing close together
        // lead to one onComplete call for the latest list.
        mHandler.removeMessages(NOTIFY_UI_CHANGE);
        Message msg = mHandler.obtainMessage(NOTIFY_UI_CHANGE);
        mHandler.sendMessage(msg);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChooseFormat = this.getResources().getString(R.string.has_choose_item);
        // The query handler must exist before loadData runs; with a null handler getPlaylistCursor
        // queries synchronously instead.
        mQueryHandler = new QueryHandler(getActivity().getContentResolver());
        mSyncThread = new HandlerThread("sync", 5);
        mSyncThread.start();
        // The thread is started before getLooper is called, so the handler is bound to a live
        // looper.
        mSyncHandler = new SyncHandler(this, mSyncThread.getLooper());

        // Registered with notifyForDescendants true, so changes under any child URI of this path
        // also trigger a reload.
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://nubia.music.preset/iamges"), true, mContentListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        BeanLog.v(TAG, "onActivityCreated() savedInstanceState = " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        
    }
    
    /**
     * On each provider change reported to this observer, the full query and parse pipeline runs
     * again through loadData.
     */
    private ContentObserver mContentListener = new ContentObserver(mQueryHandler) {
       
       
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);
            BeanLog.v(TAG, "onChange() +++" + selfChange);
            loadData();
        }
    };
    
    
    /**
     * Non-static inner class, so it reaches mSyncHandler through the enclosing fragment.
     */
    final class QueryHandler extends AsyncQueryHandler {
        QueryHandler(ContentResolver res) {
            super(res);
        }

        
        /**
         * Receives the result of the token-0 query started in getPlaylistCursor and forwards the
         * cursor to the sync thread inside a DECODE_DATA_INFO message.
         */
        protected final void onQueryComplete(int token, Object cookie, Cursor ci) {
            Message msg = mSyncHandler.obtainMessage(DECODE_DATA_INFO);
            msg.obj = ci;
            // The cursor is closed here when the fragment has been released or sendMessage returns
            // false because the sync looper is quitting; otherwise SyncHandler takes over closing
            // it.
            if ((mSyncHandler.fragmentRef.get() == null || !mSyncHandler.sendMessage(msg)) && ci != null) {
                ci.close();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BeanLog.v("requestCode:" + requestCode+",resultCode:" + resultCode);
        // -1 is Activity.RESULT_OK, so canceled results are ignored; results for EDIT_PLAYLIST and
        // RENAME_PLAYLIST fall to the default branch and cause no action.
        if(resultCode == -1) {
            BeanLog.v("requestCode:" + requestCode+",data:" + intent+",resultCode:" + resultCode);
            switch(requestCode){
                case CREATE_PLAYLIST:
                    if(resultCode == -1) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                          // The last path segment of the returned URI is used as the playlist id.
                          // Example: a result ending in "/playlist_infos/12" opens
                          // PlayListDetailActivity with playlistid "12" and playlisttype 1.
                          String playlist =  uri.getLastPathSegment();
                          Intent detailIntent = new Intent(getActivity(), PlayListDetailActivity.class);
                          detailIntent.putExtra("playlistid", playlist);
                          detailIntent.putExtra("playlisttype", 1);
                          startActivity(detailIntent);
                        }
                    }
                    break;
                default:
                        
                    break;
            
            }
            
        }
    }
    
    /**
     * The id is passed as a string and the network id as a long; the EDIT_PLAYLIST request code
     * leads to no handling in onActivityResult.
     */
    private void openPlaylist(long id, int playlistType, long netId) {
        Intent intent = new Intent(mContext, PlayListDetailActivity.class);

        intent.putExtra("playlistid", Long.toString(id));
        intent.putExtra("playlisttype", playlistType);
        intent.putExtra("playlistnetid", netId);
        startActivityForResult(intent, EDIT_PLAYLIST);
    }
    @Override
    protected void itemClick(int position){
        MediaModel tmpModel = (MediaModel) mAdapter.getItem(position);
        if(tmpModel!=null){
            // Types 0, 4 and 5 are the playlist models built in parseData; 10 and 11 are the fixed
            // favorite and create entries added there.
            switch(tmpModel.mType){
                case 0:
                case 4:
                case 5:
                    openPlaylist(tmpModel.mMediaId, ((PlaylistModel)tmpModel).mPlayListType, ((PlaylistModel)tmpModel).mNetId);
                    break;                
                case 10:
                    Intent intent = new Intent(getActivity(), MyFavoriteDetailActivity.class);
                    startActivity(intent);
                    break;            
                case 11:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "new_playlist");
                    startActivityForResult(new Intent(getActivity(), CreatePlaylistActivity.class),CREATE_PLAYLIST);
                    break;
                default:
                    break;
            }
        }
        
    }
    
    /**
     * Starts the load pipeline and returns at once; the cursor that getPlaylistCursor returns is
     * null in this path, and the result arrives later through QueryHandler.
     */
    @Override
    protected void loadData(){
        

        BeanLog.v(TAG, "loadData() +++");
        getPlaylistCursor(mQueryHandler);
    }
    
    /**
     * The observer is unregistered and the sync handler is detached before the looper quits, so no
     * reload or parse is started against a finished thread; queued cursors are closed.
     */
    @Override
    public void onDestroy(){
        // Unregistering first stops provider changes from starting new loads while the fragment is
        // being torn down.
        getActivity().getContentResolver().unregisterContentObserver(mContentListener);
        
        // Token 0 matches the token used by startQuery in getPlaylistCursor, so a query still in
        // flight is canceled.
        mQueryHandler.cancelOperation(0);
        // After this, SyncHandler closes each queued cursor instead of parsing it, and
        // QueryHandler closes any cursor that still arrives.
        mSyncHandler.fragmentRef.clear();
        
        if (mSyncThread != null) {
            final HandlerThread thread = mSyncThread;
            // Quitting is posted rather than called directly so that messages already queued ahead
            // of it are handled first and their cursors closed.
            mSyncHandler.post(new Runnable() {
                public void run() {
                    thread.quit();
                }
            });
        }
        super.onDestroy();
    }
    
    
    
    
    
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        
    }
    


    @Override
    public void onClick(View view) {
        
    }
    
    /**
     * With a handler it starts an asynchronous query and returns null; without one it queries
     * synchronously and returns the cursor, which the caller must close.
     */
    private Cursor getPlaylistCursor(AsyncQueryHandler queryhandler) {
        Cursor cursorPlaylistNormal = null;
        StringBuilder where = new StringBuilder();
        where.append("playlist_name != ''");
        if(queryhandler!=null){
            // Only rows with a non-empty playlist_name are returned, ordered by playlist_id, which
            // sets the grid order between the fixed first and last entries.
            queryhandler.startQuery(0, null, Uri.parse("content://nubia.music.preset/playlist_infos"), 
                    null, where.toString(), null, "playlist_id");
        }else{
            cursorPlaylistNormal =MusicUtils.query(getActivity(), Uri.parse("content://nubia.music.preset/playlist_infos"), null, 
                    where.toString(), null,"playlist_id");
        }
        return cursorPlaylistNormal;
    }
    
    /**
     * Collects every audio_id of the selected playlists and adds them to the now-playing queue,
     * with a network check first. Returns at once for a null or empty id array; a query with no
     * rows adds nothing and shows no message.
     */
    private void addPlayListsToNowPlaying(long[] playlist, ArrayList<MediaModel> allItemlist){
        
        if(playlist == null || playlist.length == 0){
            return;
        }
        
        String[] columns = new String[] {
                "audio_id",
        };
        // Builds an IN clause from the ids. Example: {3, 7} gives "playlist_id IN (3,7 )".
        StringBuilder where = new StringBuilder();
        where.append("playlist_id IN (");
        
        for (int i = 0; i < playlist.length; i++) {
            where.append(playlist[i]);
            if (i < playlist.length - 1) {
                where.append(",");
            }
        }
        where.append(" )");
        
        BeanLog.v(TAG,"addPlayListsToNowPlaying() where.toString()=" + where.toString());
        Cursor cursorMusic = MusicUtils.query(mContext, Uri.parse("content://nubia.music.preset/playlistDatas"), columns, where.toString(), null, null);
        
        
        if(null != cursorMusic && cursorMusic.getCount() > 0 && cursorMusic.moveToFirst()){
            // Sized from getCount, so the loop fills each slot exactly once; an audio id present
            // in two selected playlists is added twice.
            final long audioId[] = new long[cursorMusic.getCount()];
            int i = 0;
            do{
                
                audioId[i] = cursorMusic.getLong(0);
                
                BeanLog.v(TAG,"addPlayListsToNowPlaying() audioId[" + i + "]=" + audioId[i]);
                
                i++;
            }while (cursorMusic.moveToNext());
            
            if (cursorMusic != null) {
                cursorMusic.close();
                cursorMusic = null;
            }
  
            // true when the selection contains a playlist of type 1
            boolean isSongDownloaded = false;

			// The label is on the if statement, so break OUT leaves the whole check after the
			// first matching playlist.
			OUT: 
                
			if (null != allItemlist && allItemlist.size() > 0) {

				for (MediaModel mModel : allItemlist) {
					if (null != mModel && (mModel instanceof PlaylistModel) && ((PlaylistModel)mModel).mPlayListType == 1) {
						isSongDownloaded = true;
					    break OUT;
					}
				}
            }


            // Both flags stay false if NetworkHelper throws, so an error there is handled like
            // having no connection.
            boolean net_con=false;
            boolean wifi_con=false;
            
            
            try {
                net_con=NetworkHelper.isNetworkConnected(mContext);
                wifi_con=NetworkHelper.isWifiConnected(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Offline: the songs are added only when a type-1 playlist is selected; otherwise a
            // "network unavailable" toast is shown and nothing is added.
            if(net_con==false&&isSongDownloaded){
                MusicUtils.addToCurrentPlaylist(mContext, audioId);
            }else if(net_con==false&&!isSongDownloaded){
                ToastUtil.showMessage(mContext, R.string.network_unavailable,Toast.LENGTH_SHORT);
            }else{
                // Online without Wi-Fi, with the Wi-Fi-only preference on (it defaults to true)
                // and no type-1 playlist selected, a reminder dialog asks first; confirming turns
                // the preference off and then adds the songs.
                if(MusicUtils.getBooleanPref(mContext, "only_wifi_download_switch", true)&&wifi_con==false&&!isSongDownloaded){
                    MusicUtils.createNetworkRemindDialog(mContext, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MusicUtils.setBooleanPref(mContext, "only_wifi_download_switch", false);
                            MusicUtils.addToCurrentPlaylist(mContext, audioId);
                            dialog.dismiss();
                        }
                    });
                }else{
                    MusicUtils.addToCurrentPlaylist(mContext, audioId);
                }
            }
        }
            
        // Closes the cursor on the paths that skipped the loop, such as a cursor with no rows; the
        // loop path has already closed it and set it to null.
        if (cursorMusic != null) {
            cursorMusic.close();
            cursorMusic = null;
        }
        
    }
    
    
    
    /**
     * Asks for confirmation before deleting; the message and button text include the number of
     * selected playlists, and nothing is deleted unless the positive button is pressed.
     */
    private void createDeletePlaylistDialog(final long[] ids){
        if(ids==null||ids.length==0){
            return;
        }

        String message = String.format(this.getString(R.string.delete_playlist_desc_new),this.getResources().getString(R.string.singleplaylist, ids.length));
        CommonControlUtil.BeanMusicAlertDialog(mContext).setMyMessage(message).setMyPositiveButton(String.format(
                this.getResources().getString(R.string.delete_confirm_button_text),ids.length), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyPlaylistFragment.this.deletePlayLists(ids);
                dialog.dismiss();
            }
        }).setMyNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        }).show();
    }
    
    
    
    
    /**
     * Removes each playlist one by one and then reloads, so the grid is rebuilt from the provider
     * rather than edited in place.
     */
    private void deletePlayLists(final long[] ids) {
        
        for(int i=0;i<ids.length;i++){
            long deletPlaylistId = ids[i];
            MusicUtils.removePlaylist(mContext, deletPlaylistId);
        }
        
        this.loadData();
        
    }
    
    /**
     * Passes the playlist id as a long under the "rename" extra; the RENAME_PLAYLIST result leads
     * to no action in onActivityResult.
     */
    private void renamePlayList(long idRenamePlaylist) {
        Intent intent = new Intent();
        intent.setClass(mContext, RenamePlaylist.class);
        intent.putExtra("rename", idRenamePlaylist);
        startActivityForResult(intent, RENAME_PLAYLIST);

    }
    
    /**
     * Gathers every audio_id from the selected playlists and hands them to AddToPlaylistActivity.
     * Each path through the method ends with exitActionMode, which is why onActionItemClicked
     * returns straight after calling it.
     */
    private void addPlayList(long[] listIds) {
        
        if(listIds == null || listIds.length == 0){
            exitActionMode();
            return;
        }
        // Stays null when the query finds no rows, which then leads to the "empty playlist" toast
        // below.
        long[] listAudioidAdd=null;
        
        String[] columns = new String[] {
                "audio_id",
        };
        StringBuilder where = new StringBuilder();
        where.append("playlist_id IN (");
        
        for (int i = 0; i < listIds.length; i++) {
            where.append(listIds[i]);
            if (i < listIds.length - 1) {
                where.append(",");
            }
        }
        where.append(" )");
        
        BeanLog.v(TAG,"addPlayList() where.toString()=" + where.toString());
        Cursor cursorMusic = MusicUtils.query(mContext, Uri.parse("content://nubia.music.preset/playlistDatas"), columns, where.toString(), null, null);
        
        
        if(null != cursorMusic && cursorMusic.getCount() > 0 && cursorMusic.moveToFirst()){
            listAudioidAdd = new long[cursorMusic.getCount()];
            int i = 0;
            do{
                
                listAudioidAdd[i] = cursorMusic.getLong(0);
                
                BeanLog.v(TAG,"addPlayList() listAudioidAdd[" + i + "]=" + listAudioidAdd[i]);
                
                i++;
            }while (cursorMusic.moveToNext());
        }
                
        if (cursorMusic != null) {
            cursorMusic.close();
            cursorMusic = null;
        }
        
        if(listAudioidAdd == null || listAudioidAdd.length == 0){
            ToastUtil.showMessage(mContext, getString(R.string.add_empty_playlist));
            exitActionMode();

            return;
        }
        
        
        Intent intent = new Intent();
        intent.setClass(mContext, AddToPlaylistActivity.class);
        intent.putExtra("audioslist", listAudioidAdd);
        // Started with mContext rather than startActivityForResult, so no result comes back to
        // this fragment.
        mContext.startActivity(intent); 
        
        exitActionMode();
    }
    /**
     * Changes only the checked set and the clicked box; selectOrNot updates the count and menu
     * afterwards.
     */
    private void delSelectItem(final MediaModel model, final CheckBox box) {
        mAdapter.mCheckedSet.remove(model);
        box.setChecked(false);
    }
    
    private void selectItem(final MediaModel model, final CheckBox box) {
        mAdapter.mCheckedSet.add(model);
        box.setChecked(true);
    }
    
    /**
     * Toggles one model in the checked set and then refreshes the label, the menu state and the
     * select-all toggle in one call.
     */
    private void selectOrNot(final MediaModel model, final CheckBox box){
        if (mAdapter.mCheckedSet.contains(model)) {
            delSelectItem(model, box);
        } else {
            selectItem(model, box);
        }
        
        updateSelectedNum(mMode);
    }
    
    // the favorite and "create playlist" entries can never be selected
    private boolean hasSelectAll() {
        // Compares the checked count with the data size minus the two fixed entries. Example:
        // favorite, three playlists and create make five items, so three checked counts as all
        // selected.
        return (mAdapter.mCheckedSet.size() == (mAdapter.mData.size() - 2));
    }
    
    
    
    /**
     * Rebuilds the checked set from the adapter data, skipping the favorite (10) and create (11)
     * entries, then redraws so every visible checkbox matches.
     */
    private void selectAll() {
        mAdapter.mCheckedSet.clear();
        for (MediaModel temp : mAdapter.mData) {
            if (temp.mType != 10 && temp.mType != 11) {
                mAdapter.mCheckedSet.add(temp);
            }
        }
        mAdapter.notifyDataSetChanged();
        updateSelectedNum(mMode);
    }
    
    /**
     * Empties the checked set, redraws the grid and refreshes the count and menu, which disables
     * every menu item.
     */
    private void selectNone() {
        mAdapter.mCheckedSet.clear();
        mAdapter.notifyDataSetChanged();
        updateSelectedNum(mMode);
    }
    
    /**
     * Stores the mode flag read by itemLongClick and redraws the grid with the new mode.
     */
    private void setActionModeState(boolean isMode) {
        mActionMode=isMode;
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Keeps the label, the menu and the select-all toggle in line with the checked set; mode must
     * be non-null because its menu is read on every path.
     */
    private void updateSelectedNum(ActionMode mode){
        mSelectText.setText(String.format(mChooseFormat, mAdapter.getCheckedItemCount()));
        int count = mAdapter.getCheckedItemCount();
        
        // With nothing checked every menu item is disabled and the toggle cleared, but the action
        // mode stays open.
        if (count == 0) {
            mSelectState.setChecked(false);

            disableActionbarMenu(mode.getMenu());
        } else {
            enableActionbarMenu(mode.getMenu());

            // rename is only offered for a single selected playlist
            if (count > 1) {

                // mResetActionMenuFlag is set only when the rename item is really removed or
                // added, so repeated calls with the same count leave it unchanged.
                if (mode.getMenu().findItem(RENAME_PLAYLIST) != null) {
                    mResetActionMenuFlag = true;
                    mode.getMenu().removeItem(RENAME_PLAYLIST);
                }

            } else {

                if (mode.getMenu().findItem(RENAME_PLAYLIST) == null) {
                    mResetActionMenuFlag = true;
                    mode.getMenu().add(0, RENAME_PLAYLIST, 0, R.string.rename_playlist)
                            .setIcon(R.drawable.bottommenu_rename)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }

            // Called after enabling items and adding or removing rename, so the layout is applied
            // to the final set of items.
            setActionbarMenuLayout();

            if (hasSelectAll() && mAdapter.getCheckedItemCount() != 0) {
                mSelectState.setChecked(true);
            } else {
                mSelectState.setChecked(false);
            }
        }
    }

    
    /**
     * A new callback is built on each start; the count refresh right after makes the menu match
     * the one item that itemLongClick has already checked.
     */
    private void startActionMode() {
        mActionModeCallback = new ActionModeCallback(mActionModeListener);
        if (getActivity() != null) {
            mMode = getActivity().startActionMode(mActionModeCallback);                
            updateSelectedNum(mMode);
        }        
    }
    
    
    /**
     * Skips items that are already enabled; disableActionbarMenu mirrors this for disabled items.
     */
    private void enableActionbarMenu(Menu menu) {
        if (menu != null) {
            final int N = menu.size();
            for (int i = 0; i < N; i++) {
                MenuItem item = menu.getItem(i);
                if (!item.isEnabled()) {
                    item.setEnabled(true);
                }

            }
        }
    }

    private void disableActionbarMenu(Menu menu) {
        if (menu != null) {
            final int N = menu.size();
            for (int i = 0; i < N; i++) {
                MenuItem item = menu.getItem(i);
                if (item.isEnabled()) {
                    item.setEnabled(false);
                }
            }
        }
    }
    
    
    
    /**
     * Uses hasSelectAll rather than the toggle's own state to choose between clearing and
     * selecting everything.
     */
    private final View.OnClickListener mCheckListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (hasSelectAll()) {
                mSelectState.setChecked(false);
                selectNone();
            } else {
                mSelectState.setChecked(true);
                selectAll();
            }
            mAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Each of its four callbacks works on the adapter's checked set, the playbar host and the
     * action-mode menu that the methods above keep in sync.
     */
    final ActionModeCallback.IActionModeListener mActionModeListener = new ActionModeCallback.IActionModeListener() {

        // Hides the playbar while the action mode is shown, when the hosting activity supports it.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mIsHasPlaybarForceGoneListener) {
                IPlaybarForceGoneListener activity = (IPlaybarForceGoneListener) mContext;
                activity.setEnable(true);
                activity.onForceGone();
            }
            return true;
        }

        // The playbar comes back only after 150 ms through mHandler, and only if mContext is still
        // set at that time.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mIsHasPlaybarForceGoneListener && mContext != null) {
                        IPlaybarForceGoneListener activity = (IPlaybarForceGoneListener) mContext;
                        activity.setEnable(true);
                        activity.onForceVisible();
                    }
                }
            }, 150);

            // Clearing the selection and the mode flag here means a later long click starts a new
            // action mode instead of toggling a stale selection.
            mAdapter.mCheckedSet.clear();
            setActionModeState(false);
            mMode = null;
        }

        // Only delete, add to playlist and add to playing are added here; rename is added later by
        // updateSelectedNum when exactly one item is checked.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            if (mIsHasPlaybarForceGoneListener) {
                IPlaybarForceGoneListener activity = (IPlaybarForceGoneListener) mContext;
                activity.setEnable(true);
                activity.onForceGone();
            }

            setActionbarMenuLayout();

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The custom view holds the selection label and the select-all control that
            // updateSelectedNum and mCheckListener update.
            View customlayout = inflater.inflate(R.layout.actionmod_customlayout, null);
            mSelectText = (TextView) customlayout.findViewById(R.id.selecttxt);
            mSelectState = (NubiaSelectAll) customlayout.findViewById(R.id.select);
            mSelectState.setOnClickListener(mCheckListener);
            mode.setCustomView(customlayout);

            menu.add(0, DELETE_PLAYLIST, 0, R.string.del_playlist).setIcon(R.drawable.bottommenu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, ADD_TO_PLAYLIST, 0, R.string.add_to_playlist).setIcon(R.drawable.bottommenu_addtoplaylist)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, ADD_TO_PLAYING, 0, R.string.add_to_playlist).setIcon(R.drawable.bottommenu_addtoplaying)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            BeanLog.v("ActionMode onActionItemClicked");

            boolean item_return = true;
            // With nothing checked, any item click just ends the mode and reports the click as not
            // handled.
            if (mGridView != null && mAdapter.getCheckedItemCount() > 0) {
                long ids[] = mAdapter.getCheckedItemIds();
               ArrayList<MediaModel> ms = mAdapter.getCheckedModels();
                switch (item.getItemId()) {
                case DELETE_PLAYLIST:

                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "delete_playlist");
                    createDeletePlaylistDialog(ids);


                    break;

                case RENAME_PLAYLIST:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "rename_playlist");
                    // ids[0] is the only selected playlist, since updateSelectedNum offers rename
                    // only when the count is one.
                    renamePlayList(ids[0]);
                    break;
                case ADD_TO_PLAYLIST:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playlist");
                    addPlayList(ids);                   
                    

                    // Returns here because addPlayList already ends the action mode on each of its
                    // paths.
                    return item_return;
                case ADD_TO_PLAYING:
                    doUmengEvent(getUmengEventId(), getUmengEventKey(), "add_to_playing");
                    addPlayListsToNowPlaying(ids, ms);
                    break;
                default:
                    break;
                }
                // The delete dialog is shown before the mode ends, and the ids it captured stay
                // valid after the selection is cleared.
                exitActionMode();
            } else {
                exitActionMode();

                item_return = false;
            }
            return item_return;

        }
    };
    
    /**
     * In action mode a click toggles selection; the fixed favorite and create entries only have
     * their box cleared and never join the checked set.
     */
    @Override
    protected void actionModeItemClick(AdapterView<?> parent, View v, int position, long id) {
        MediaModel model = (MediaModel) mAdapter.getItem(position);
        CheckBox cx = (CheckBox) v.findViewById(R.id.selectcheckoutbox);
        if(model!=null ){
            if( model.mType == 10 || model.mType == 11){
                cx.setChecked(false);
            }else{
                selectOrNot(model, cx);
            }
        }
    }
    /**
     * A long click on a playlist outside action mode checks it, enters action mode and starts the
     * mode; inside action mode it behaves like a normal selection click.
     */
    @Override
    protected void itemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        MediaModel model = (MediaModel) mAdapter.getItem(position);
        CheckBox cx = (CheckBox) view.findViewById(R.id.selectcheckoutbox);
        if(model!=null){
            if(model.mType == 10 || model.mType == 11){
                cx.setChecked(false);
            }else{
                if (mActionMode) {
                    selectOrNot(model, cx);
                } else {
                    // The model is added before startActionMode so that updateSelectedNum sees a
                    // count of one and adds the rename item.
                    mAdapter.mCheckedSet.add(model);
                    setActionModeState(true);
                    startActionMode();
                }
            }
        }
        
    }
    
    /**
     * Both the event id and the event key are the simple class name "MyPlaylistFragment".
     */
    private String getUmengEventId() {
        
        String cls = MyPlaylistFragment.class.getSimpleName();
        
        return cls;
    }
    private String getUmengEventKey() {
        String cls = MyPlaylistFragment.class.getSimpleName();
        
        return cls;
    }
    /**
     * Reports one key/value pair only when StatisticsEvent.UMENG_OPEN is true; otherwise it does
     * nothing.
     */
    private void doUmengEvent(String umengEventId, String umengEventKey, String value) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(umengEventKey, value);
            StatisticsEvent.onEvent(mContext, umengEventId, map);
        }
    }

}
