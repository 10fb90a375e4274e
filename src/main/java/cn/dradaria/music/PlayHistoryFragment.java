/*
 * Lists recently played local songs from the play-history provider, newest first and capped at
 * MAXHISTORYNUM rows. onCreateView registers a ContentObserver on the history URI and a receiver
 * for the meta-changed broadcast, then calls loadData. loadData queries on a background thread,
 * builds a MusicModel from each row's audio cursor, fills in download status and posts the list to
 * mAdapter through mHandler. Deletions run on their own thread against the same URI, and the
 * resulting change notification reaches HistoryObserver, which reloads; the list therefore
 * refreshes through the observer, not directly. onDestroy unregisters both listeners and dismisses
 * the clear dialog.
 */
package cn.dradaria.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.List;

public class PlayHistoryFragment extends BasePlayListFragment {
	public static final String TAG="playhistory";
	private NubiaAlertDialog mClearDialog;
    /**
     * Appended to the sort order as an SQL limit.
     */
    public static final int MAXHISTORYNUM=100;
    private ContentObserver mDataSetObserver;
    
    /**
     * Any meta-changed broadcast simply redraws the visible rows, so setPlayIndicator runs again
     * for each one.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
            if(mTrackList != null) {
                mTrackList.invalidateViews();
            }
        }
    };
    
    @Override
    protected void setPlayIndicator(View view, int position) {
        // The indicator shows only when the service is reachable, the current audio id is not -1
        // and it equals the row's mMediaId. A missing service or a RemoteException falls through
        // to GONE, while a row whose item isn't a MusicModel keeps its current visibility.
        if (MusicUtils.sService != null) {
            try {
                long id=MusicUtils.sService.getAudioId();
                Object obj=mAdapter.getItem(position);
                
                if(obj!=null&&obj instanceof MusicModel){
                    long playHistoryId=((MusicModel)obj).mMediaId;
                    if (id != -1 && playHistoryId==id) {
                        view.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        view.setVisibility(View.GONE);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret=super.onCreateView(inflater, container, savedInstanceState);
        // The null check makes a recreated view reuse the existing registration instead of adding
        // another; onChange is delivered on mHandler.
        if(mDataSetObserver==null){
        mDataSetObserver=new HistoryObserver(mHandler);
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://nubia.music.preset/playhistory"), true, mDataSetObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.dradaria.music.preset.metachanged");
        getActivity().registerReceiver(mReceiver, new IntentFilter(filter));
        }
        // Invoking the receiver directly sets the indicators right away instead of waiting for the
        // next broadcast.
        mReceiver.onReceive(getActivity(), new Intent("cn.dradaria.music.preset.metachanged"));
        loadData();
        return ret;
    }
    
    private void loadData(){
        showLoadingData();
        new Thread(){
            public void run(){
                Uri uri=Uri.parse("content://nubia.music.preset/playhistory");
                StringBuilder where=new StringBuilder();
                where.append("history_audio_id IN ( SELECT _id FROM audios )");
                BeanLog.v(TAG, where.toString());
                // The limit rides on the sort string, so the provider receives "palytime desc
                // limit 100".
                Cursor cursor=mContext.getContentResolver().query(uri,null,where.toString(),null,"palytime desc limit "+MAXHISTORYNUM);
                ArrayList<MusicModel> list;
                MusicModel model;
                if(cursor!=null&&cursor.getCount()!=0){
                    list=new ArrayList<MusicModel>();
                    String songDownloadPath;
                    while(cursor.moveToNext()){
                        long id=cursor.getLong(cursor.getColumnIndex("history_audio_id"));
                        // One extra query runs per history row, and the model is kept only if
                        // createFromCursor succeeds.
                        Cursor song=getCursorForId(id);
                        if(song!=null&&song.getCount()!=0){
                            model=new MusicModel(mContext);
                            if(model.createFromCursor(mContext, song)){
                                long convertedPlayId= 0;
                            	
                            	// If mSongId is not numeric, the id stays 0, which skips the
                            	// download-table lookup below.
                            	try {
                            		convertedPlayId=Long.parseLong(model.mSongId);
								} catch (Exception e) {
								}
								
								// A file already present at the computed download path marks the
								// song as downloaded with status 200.
								songDownloadPath = MusicUtils.getDownLoadMusicPath(getActivity(), model.mArtist, model.mAlbum, model.mTitle);
								if(songDownloadPath!=null&&!TextUtils.isEmpty(songDownloadPath)&&(new File(songDownloadPath)).exists()){
									model.mSongStatus = 200;
									model.mSongPath = songDownloadPath;
									model.mIsDownload = true;
								}
								
                                // When a download record exists, its first row's columns 0 and 1
                                // override the status and path set above.
                                Cursor item=convertedPlayId!=0?MusicUtils.getSongDownLoad(mContext,convertedPlayId):null;
                                if(item!=null){
                                    if(item.getCount()>0){
                                        item.moveToFirst();
                                        model.mSongStatus=item.getInt(0);
                                        model.mSongPath=item.getString(1);
                                    }
                                    item.close();
                                }
                                list.add(model);
                            }
                            song.close();
                        }else{
                            if(song!=null){
                                song.close();
                            }
                        }
                    }
                    if(cursor!=null){
                        cursor.close();
                    }
                    
                    // The adapter is only touched inside posts to mHandler; an empty or null
                    // cursor posts null data instead of a list.
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public final void run() { // update ui
                            mAdapter.setData(list);
                        }
                    });
                }else{
                    BeanLog.v(TAG, "cursor null");
                    if(cursor!=null){
                        cursor.close();
                    }
                    
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public final void run() { // update ui
                            mAdapter.setData(null);
                        }
                    });
                }
            };
        }.start();
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mDataSetObserver!=null){
			mContext.getContentResolver().unregisterContentObserver(mDataSetObserver);
		}
		if(mReceiver!=null){
			mContext.unregisterReceiver(mReceiver);
		}
		if(mClearDialog!=null){
		    mClearDialog.dismiss();
		}
	}
	
    @Override
    public void listItemClickOption(ListView l, View v, final int position, long id) {
        playSong(position);
    }

    @Override
    public void removeItem(long[] positions, boolean isRecycle) {
        deleteItem(positions);
    }

    /**
     * The items are resolved on the calling thread before the worker starts, so positions refer to
     * the adapter as it was at that moment.
     */
    private void deleteItem(final long[] positions){
        if(positions==null||(mAdapter.getData()==null)) {
            return;
        }
        final int count=mAdapter.getCount();
        final Object[] items=new Object[positions.length];
        for(int j=0;j<positions.length;j++){
            items[j]=mAdapter.getItem((int)positions[j]);
        }
        new Thread(){
            @Override
            public final void run(){
                final String TAG="playhistory";
                int i;
                // When every row is selected, the whole history table is deleted with no where
                // clause; clearHistory relies on this path.
                if(positions.length==count){
                    mContext.getContentResolver().delete(Uri.parse("content://nubia.music.preset/playhistory"),null,null);
                }else{
                    // The remaining branch collects the mMediaId of each MusicModel and logs
                    // anything else; if nothing is collected, it returns without deleting.
                    ArrayList<Long> removeIdList=new ArrayList<>();
                    Object tmp;
                    for(i=0;i<positions.length;i++){
                        tmp=items[i];
                        if(tmp!=null&&tmp instanceof MusicModel){
                            removeIdList.add(((MusicModel)tmp).mMediaId);
                        }else{
                            if(tmp==null){
                                BeanLog.v(TAG, "paly history delete null obj");
                            }else{
                                BeanLog.v(TAG, "paly history delete null obj"+tmp.getClass().getName());
                            }
                        }
                    }
                    if(removeIdList.size()==0){
                        return;
                    }
                    // Builds a clause such as "history_audio_id in (12, 34)" by joining the ids
                    // with commas.
                    StringBuilder where=new StringBuilder();
                    where.append("history_audio_id in (");
                    for(i=0;i<removeIdList.size();i++){
                        if(i!=removeIdList.size()-1){
                            where.append(removeIdList.get(i)+", ");
                        }else{
                            where.append(removeIdList.get(i));
                        }
                    }
                    where.append(")");
                    BeanLog.v(TAG, "paly history delete "+removeIdList.size()+" "+positions.length+" "+mAdapter.getCount());
                    BeanLog.v(TAG, "paly history delete "+where);
                    // No UI update happens here; the provider's change notification triggers
                    // HistoryObserver to reload.
                    int drops=mContext.getContentResolver().delete(Uri.parse("content://nubia.music.preset/playhistory"),where.toString(),null);
                    BeanLog.v(TAG, "paly history delete complete"+drops);
                }
            }
        }.start();
    }
    
    private final class HistoryObserver extends ContentObserver{
        
        public HistoryObserver(Handler handler){
            super(handler);
        }
        
        /**
         * Returning true makes changes caused by this process trigger a reload as well.
         */
        @Override
        public final boolean deliverSelfNotifications(){
            return true;
        }
        
        @Override
        public final void onChange(boolean selfChange){
            BeanLog.d(TAG, "PlayHistoryFragment TrackData Changed");
            BeanLog.v(TAG, "paly history delete TrackData Changed");
            loadData();
        } 
    }
    
    /**
     * Acts only when the list is non-empty. The dialog is created once and reused, and confirming
     * passes positions 0 to n-1, which takes the delete-everything path in deleteItem.
     */
    public void  clearHistory(){
        if(mAdapter!=null&&mAdapter.getCount()!=0){
            doUmengEvent(getUmengEventId(), getUmengEventKey(), "clear_playing_history");
            if(mClearDialog==null){
                mClearDialog=MusicUtils.createClearRemindDialog(mContext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long id[]=new long[mAdapter.getCount()];
                        if(id.length!=0){
                            for(int i=0;i<id.length;i++){
                                id[i]=i;
                            }
                            deleteItem(id);
                            dialog.dismiss();
                        }
                    }
                }, mContext.getResources().getString(R.string.clear_playhistory));
            }
            mClearDialog.show();
        }
    }
	
    @Override
    protected void startPlay(int position) {
        // Queues the row's mMediaId into now playing; any exception is swallowed and the play
        // request does nothing.
        try{
            Object obj=mAdapter.getItem(position);
    
            if(obj!=null&&obj instanceof MusicModel){
                long playHistoryId=((MusicModel)obj).mMediaId;
                MusicUtils.addLocalToNowingPlaying(mContext, playHistoryId);
            }
        }catch(Exception e){
        }
    }
    
    @Override
    protected void loadAdapterData() {
        loadData();
    }
    
    @Override
    public void doUmengCallback(String message) {
        doUmengEvent(getUmengEventId(), getUmengEventKey(), message);
    }
    
    @Override
    protected String getUmengEventId() {
        return PlayHistoryFragment.class.getSimpleName();
    }

    @Override
    protected String getUmengEventKey() {
        return PlayHistoryFragment.class.getSimpleName();
    }
    

}
