/*
 * A base list screen for online songs that fetches results page by page and lets the user act on
 * one song or on many. A subclass's loadData starts a fetch and reports back through onComplete or
 * onError. Those two calls append rows to the adapter, advance the paging counters and set mState.
 * onResume and the network broadcasts read mState to choose the empty-view message or to start the
 * first load. Long-press selection opens an action mode with batch actions, and a context menu
 * covers a single row. Both turn checked item ids straight into indexes of mAdapter.mSongsList,
 * because the adapter's ids are its positions.
 */
package cn.dradaria.music.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.CreatePlaylistActivity;
import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.IPlaybarForceGoneListener;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;
import cn.dradaria.music.view.EmptyViewLayout;
import cn.dradaria.music.view.ScrollRefreshListView;

import com.dradaria.widget.NubiaSelectAll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply loadData and feed its results into onComplete and onError. They can also
 * override isCloudPlaylist, isLosslessMusicList, onMusicDelete and playOnlineMusic to change which
 * menu items appear and what they do.
 */
public abstract class BaseMusiclistFragment extends ListFragment implements MusicUtils.Defs, ScrollRefreshListView.OnRefreshListener{
    protected static final int NUMBER_LIMIT = 0x64;
    protected static final int REQUEST_MUSIC = 0x6f;
    protected static final int SET_COLOR_RING = 0x02;
    private static final String TAG = "online";
    protected int mCurrentMusicIndex = 0;
    protected EmptyViewLayout mEmptyView;
    protected boolean mIsNetWorkAvail = false;
    /**
     * Starts as NETWORK_UNAVAIL, so the first onResume checks connectivity before any loading
     * starts.
     */
    protected State mState = State.NETWORK_UNAVAIL;

    /**
     * LOADING is set by firstLoading, LOAD_OK by onComplete, and LOAD_NULL and LOAD_ERROR by
     * onError. onResume has no branch for LOAD_OK, so it leaves a loaded list as it is.
     */
    protected enum State {
        IDLE, LOAD_ERROR, LOAD_OK, LOADING, LOAD_NULL, NETWORK_UNAVAIL
    }
    
    protected Context mContext;
    
    /**
     * True while the select-all box is checking or unchecking rows itself.
     * onItemCheckedStateChanged then skips syncing the box, so each programmatic change does not
     * toggle the box back.
     */
    private boolean autoChangeChecked = false;
    private TextView mSelectText;
    private String mChooseFormat;
    private NubiaSelectAll mSelectState;
    /**
     * Read by MusicAdapter.getView to decide whether row checkboxes are shown. It is true from
     * onCreateActionMode until onDestroyActionMode.
     */
    private boolean mActionMode = false;
    private String mDataExceptionStr;
    /**
     * Assigned only when the non-lossless menu is built. exitActionMode finishes the mode only
     * while this is non-null.
     */
    private ActionMode mMode = null;
    
    /**
     * Set in onResume after the receiver is registered, and checked in onPause before
     * unregistering.
     */
    private boolean mIsRegister = false;
    /**
     * The row whose context menu was opened last. onCreateContextMenu sets it, and
     * onContextItemSelected and its download dialog read it as an index into mSongsList.
     */
    private int mSelectPosition = -1;
    
    /**
     * Set in onAttach when the host activity implements IPlaybarForceGoneListener. It guards the
     * casts of mContext to that interface in the action mode callbacks.
     */
    private boolean mIsHasPlaybarForceGoneListener = false;
    
	protected static final int REQUEST_ERROR = 0x07;
	
    
    /**
     * The switch has no cases, so every message is handled the same way: a non-null obj is shown
     * as a toast through its toString. onDestroyActionMode also uses this handler to post a
     * delayed runnable.
     */
    protected Handler mHandler = new Handler() {
        public final void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
	            default: {
	                break;
                }
            }
            if (msg.obj != null) {
                ToastUtil.showMessage(mContext, msg.obj.toString());
            }
        }
    };

    protected static final int GET_NEW_SONG = 10;
    protected String mUploadChartId;
    /**
     * Starts at 1 and goes up by one on every non-null onComplete, whether or not rows were
     * appended.
     */
    protected int mPageNumber = 1;
    protected int mNumberPerPage = 20;
    
    protected ScrollRefreshListView mToneList;
    /**
     * Menu.FIRST is 1, so this is 26. The action mode and the context menu share this id. The
     * other item ids in this class are plain literals and must stay distinct from 26 and 27.
     */
    private static final int DOWNLOAD = +Menu.FIRST + 25;
    private static final int BUY_LOSSLESS = 27;
    

    protected MusicAdapter mAdapter;

    /**
     * Listens for two app-defined network actions. A reconnect reloads only when the screen is
     * still in NETWORK_UNAVAIL, so a list that has already loaded or failed is not refetched.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.d(TAG, "onReceive action = " + action);
            if (action.equals("preset.newwork_connected")) {
                mIsNetWorkAvail = true;
                ToastUtil.showMessage(mContext, R.string.network_connected);
                if (mState == State.NETWORK_UNAVAIL) {
                    firstLoading();
                }
            } else if (action.equals("preset.network_disconnected")) {
                ToastUtil.showMessage(mContext, R.string.network_disconnected);
                mIsNetWorkAvail = false;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      mContext = (Context) getActivity();
      if (IPlaybarForceGoneListener.class.isAssignableFrom(activity.getClass())) {
          mIsHasPlaybarForceGoneListener = true;
      }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // These strings are read once here so the empty view and the selection counter can use them
      // without going back to resources. mChooseFormat is a format string that takes the checked
      // count.
      mDataExceptionStr = getActivity().getResources().getString(R.string.data_exception);
      mChooseFormat = getResources().getString(R.string.has_choose_item);
      
      // The adapter is created here rather than in onCreateView, so its accumulated pages outlive
      // a recreated view.
      mAdapter = new MusicAdapter();
    }
    
    // LOAD DATA
    protected abstract void loadData();
       

    /**
     * The list allows several rows to be checked in a modal action mode driven by
     * mActonModeListener, and this fragment receives its pull-to-refresh callbacks. The empty view
     * and list are looked up here and used by all the show methods.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BeanLog.d(TAG, "BaseMusicFragment onCreateView");
        View v = inflater.inflate(R.layout.online_tone_layout, container, false);
        mEmptyView = (EmptyViewLayout)v.findViewById(R.id.empty_layout);
        mToneList = (ScrollRefreshListView)v.findViewById(android.R.id.list);
        mToneList.setOnRefreshListener(this);
        mToneList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mToneList.setMultiChoiceModeListener(mActonModeListener);
        registerForContextMenu(mToneList);
        return v;
    }
 
    /**
     * Finishing the mode triggers onDestroyActionMode, which clears mActionMode and mMode and
     * restores refresh and the playbar.
     */
    public void exitActionMode(){
        if(mMode != null){
            mMode.finish();
        }
    }
    
    /**
     * When true, onCreateActionMode adds a delete item with id 10, which passes the checked ids to
     * onMusicDelete.
     */
    protected boolean isCloudPlaylist() {
        return false;
    }
    
    /**
     * Receives the checked item ids, which are adapter positions. The default does nothing.
     */
    protected void onMusicDelete(long[] selectArray) {
        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterForContextMenu(mToneList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeanLog.d(TAG, "BaseMusicFragment onActivityCreated");
        // Attached here because mAdapter and the list view both exist by now. The retry click on
        // the empty view restarts the first load.
        setListAdapter(mAdapter);
        
        mEmptyView.setRefreshListener(new EmptyViewLayout.RefreshClickListener() {
            
            public final void refreshData() {
                BeanLog.d(TAG, "refreshData");
                firstLoading();
            }
        });    
    }
    
    @Override
    public void onResume() {
      super.onResume();
      BeanLog.d(TAG, "onResume mState = " + mState);
      if (mState == State.NETWORK_UNAVAIL) {
          mIsNetWorkAvail = NetworkHelper.isNetworkConnected(getActivity());
          if (!mIsNetWorkAvail) {
              mState = State.NETWORK_UNAVAIL;
              showNetworkDisconnected();
          } else {
              mState = State.IDLE;
              firstLoading();
          }
      } else if (mState == State.IDLE) {
          firstLoading();
      } else if (mState == State.LOADING) {
          showLoadingData();
      } else if (mState == State.LOAD_ERROR) {
          showLoadAgain();
      } else if (mState == State.LOAD_NULL) {
          showNoData();
      } 
      IntentFilter filter = new IntentFilter();
      filter.addAction("preset.newwork_connected");
      filter.addAction("preset.network_disconnected");
      mContext.registerReceiver(mNetReceiver, filter);
      mIsRegister = true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only after a registration in onResume.
        if (mIsRegister) {
            mContext.unregisterReceiver(mNetReceiver);
        }
    }

    @Override
    public void onDestroy() {
        BeanLog.d(TAG, "onDestroy");
        super.onDestroy();
    }
    
    /**
     * mState becomes LOADING only after loadData returns. A subclass that called onComplete or
     * onError synchronously would therefore have that state replaced by LOADING, so results are
     * expected later.
     */
    protected void firstLoading() {
        BeanLog.d(TAG, "firstLoading");
        showLoadingData();
        loadData();
        mState = State.LOADING;
    }
    
    /**
     * Guarded against a missing view or a detached fragment because it can run from the broadcast
     * receiver as well as from onResume. Setting the list's empty view makes the message appear
     * only while the list has no rows.
     */
    private void showLoadingData() {
        if (mEmptyView != null && getActivity() != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showProgress();
            mEmptyView.setEmptyText((String) getActivity().getResources().getString(R.string.wait_loading));
            mToneList.setEmptyView(mEmptyView);
        }
    }    

    private void showNetworkDisconnected() {
        if (mEmptyView != null && getActivity() != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setEmptyText((String) getActivity().getResources().getString(R.string.network_unavailable));
            mEmptyView.hideProgress();
            mToneList.setEmptyView(mEmptyView);        
        }        
    }
    
    /**
     * Uses the string cached in onCreate, so it needs no activity, only the inflated empty view.
     */
    private void showLoadAgain() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(mDataExceptionStr);
            mToneList.setEmptyView(mEmptyView);        
        }
    }    
    
    private void showNoData() {
        if (mEmptyView != null) {
            mEmptyView.hideProgress();
            mEmptyView.setEmptyText(mContext.getResources().getString(R.string.no_data_tip));
            mToneList.setEmptyView(mEmptyView);   
        }
    }
    
    
    /**
     * Checks or unchecks all list items from the "select all" box
     */
    private final CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener(){

        public final void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
                final int totalItemCount = mToneList.getCount() - mToneList.getHeaderViewsCount() - mToneList.getFooterViewsCount();
                if(isChecked){
                    autoChangeChecked = true;
                    BeanLog.d(TAG, "onCheckedChanged totalItemCount = " + totalItemCount);
                    if(totalItemCount != mToneList.getCheckedItemCount()){
                        BeanLog.d(TAG, "onCheckedChanged getCount = "+ mToneList.getCount() + ",getCheckedItemCount = "+ mToneList.getCheckedItemCount());
                        for (int position = 0; position < totalItemCount; position++) {
                            if (!mToneList.isItemChecked(position))
                                mToneList.setItemChecked(position, true);
                        }
                    }
                }else{
                    autoChangeChecked = true;
                    if(totalItemCount == mToneList.getCheckedItemCount()){
                        BeanLog.d(TAG, "onCheckedChanged2 getCount = "+ mToneList.getCount() + ",getCheckedItemCount = "+ mToneList.getCheckedItemCount());

                        for (int position = 0; position < totalItemCount; position++) 
                                mToneList.setItemChecked(position, false);
                    }
                }
                // Redraws the rows so their checkboxes match the new check states. The flag is
                // then cleared so later user clicks sync the box again.
                mAdapter.notifyDataSetInvalidated();
                autoChangeChecked   =false;
        }
        
    };
    
    /**
     * Drives the multi-select mode. Creation builds the batch menu, each check change refreshes
     * the counter, favorite title, share state and select-all box, item clicks run the batch
     * action, and destruction restores refresh and the playbar.
     */
    private final AbsListView.MultiChoiceModeListener mActonModeListener = new AbsListView.MultiChoiceModeListener(){

        // Hides the playbar through the host activity and turns off the list's refresh while rows
        // are being selected.
        public final boolean onPrepareActionMode(ActionMode mode,Menu menu){
            BeanLog.d("ActionMode onPrepareActionMode");
            if (mIsHasPlaybarForceGoneListener) {
                IPlaybarForceGoneListener listener = (IPlaybarForceGoneListener)mContext;
                listener.setEnable(true);
                listener.onForceGone();
            }
            mToneList.setRefreshListener(false);
            return true;
        }

        // The playbar comes back 150 ms after the mode ends, posted through mHandler. Refresh is
        // turned back on at once.
        public final void onDestroyActionMode(ActionMode mode){
            BeanLog.d("ActionMode onDestroyActionMode");
            
            mHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (mIsHasPlaybarForceGoneListener && mContext != null) {
                        IPlaybarForceGoneListener listener = (IPlaybarForceGoneListener)mContext;
                        listener.setEnable(true);
                        listener.onForceVisible();
                    }
                }
            }, 150);
            
            mToneList.setRefreshListener(true);
            mActionMode = false;
            mMode = null;
        }

        // A lossless list gets only download and buy items and no custom bar, so mSelectText,
        // mSelectState and mMode are not set in that case. Other lists get an optional delete,
        // then download, share, favorite and an add-to-playlist submenu with id 1, plus a bar
        // holding the checked count and a select-all box.
        public final boolean onCreateActionMode(ActionMode mode,Menu menu){
            BeanLog.d("ActionMode onCreateActionMode");
            mActionMode = true;
            if (isLosslessMusicList()) {
                BeanLog.d(TAG, "onCreateActionMode -- lossless");
                menu.add(0, DOWNLOAD, 0, R.string.download_whole_song)
                        .setShowAsAction(  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.add(0, BUY_LOSSLESS, 0, R.string.buy_lossless)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                if (isCloudPlaylist()) {
                    menu.add(0, 10, 0, R.string.delete_item).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
                menu.add(0, DOWNLOAD, 0, R.string.download_whole_song).setIcon(                       R.drawable.bottommenu_download).setShowAsAction(  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.add(0, 22, 0, R.string.share).setIcon(                       R.drawable.bottommenu_share).setShowAsAction(  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.add(0, 16, 0, R.string.addfavorite).setIcon(                       R.drawable.bottommenu_favorite).setShowAsAction(  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                final SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist).setIcon(R.drawable.bottommenu_addtoplaylist);                
                // The show-as-action flags are set on the submenu's own item, looked up by its id
                // 1, so that it can sit in the bar like the others.
                final MenuItem addto = menu.findItem(1);
                if(addto != null){
                    addto.setShowAsAction(  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
                MusicUtils.makePlaylistMenu(getActivity(), sub);
                final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View customBar = inflater.inflate(R.layout.actionmod_customlayout, null);
                mSelectText = (TextView)customBar.findViewById(R.id.selecttxt);
                mSelectState = (NubiaSelectAll)customBar.findViewById(R.id.select);
                mSelectState.setOnCheckedChangeListener(mCheckListener);
                mode.setCustomView(customBar);  
                mMode = mode;
            }
            return true;
        }
          

        // getCheckedItemIds works because the adapter reports stable ids, and those ids equal
        // positions, so each id can be cast to an index into mSongsList. Most branches end the
        // mode whether they succeed or fail.
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            BeanLog.d("ActionMode onActionItemClicked");
            switch (item.getItemId()) {
	            case DOWNLOAD: {
	                // items is final so the dialog's click handler can still read the selection
	                // after exitActionMode below clears the checks. With the wifi-only preference
	                // on (default true) and no wifi, nothing downloads until the user confirms.
	                // Confirming also turns that preference off.
	                final long[] items = mToneList.getCheckedItemIds();
	                if (items == null || items.length == 0) {
	                    exitActionMode();
	                    return false;
	                }
	                
	                if (!NetworkHelper.isNetworkConnected(mContext)) {
	                    showMessage(R.string.network_is_not_connected);
	                    exitActionMode();
	                    return false;
	                }
	                
	                try {
	                    if (MusicUtils.getBooleanPref(mContext,
	                            "only_wifi_download_switch", true)
	                            && !NetworkHelper.isWifiConnected(mContext)) {
	                        MusicUtils.createNetworkRemindDialog(getActivity(),
	                                new DialogInterface.OnClickListener() {

	                                    @Override
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        MusicUtils.setBooleanPref(mContext,
	                                                "only_wifi_download_switch", false);
	                                        for (int pos = 0; pos < items.length; pos++) {

	                                            int i = downloadSong((int) items[pos]);
	                                            // stop at results that end the batch
	                                            if (2001 == i
	                                                    || 2003 == i
	                                                    || 2004 == i) {
	                                                break;
	                                            }
	                                        }

	                                    }
	                                });

	                    } else {
	                        for (int index = 0; index < items.length; index++) {
	                            int i = downloadSong((int) items[index]);
	                            if (2001 == i
	                                    || 2003 == i
	                                    || 2004 == i) {
	                                break;
	                            }
	                        }
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                exitActionMode();
	                return true;
	            }
	            case BUY_LOSSLESS: {
	                // More than 50 checked rows shows the limit message. Any accepted selection
	                // ends the mode here.
	                long[] items = mToneList.getCheckedItemIds();
	                if (items == null || items.length == 0) {
	                    exitActionMode();
	                    return false;
	                }
	                
	                if (50 < items.length) {
	                    showMessage(R.string.buy_count_limit);
	                    exitActionMode();
	                    return false;
	                }
	                
	                exitActionMode();
	                return true;
	            }
	            case 16: {
	                // bulkInsertSongInfo2 maps the checked rows to local song ids. The favorite
	                // state is then toggled as a whole: if MusicUtils reports the set as favorited
	                // it is removed, otherwise it is added. This mirrors the title set in
	                // onItemCheckedStateChanged.
	                long[] items = mToneList.getCheckedItemIds();
	                if (items == null || items.length == 0) {
	                    exitActionMode();
	                    return false;
	                }
	                final long[] songinfo = MusicUtils.bulkInsertSongInfo2(mContext, mAdapter.mSongsList,
	                        items);
	                if (songinfo == null) {
	                    BeanLog.d("test", "ADD_FAVORITE ERROR");
	                    exitActionMode();
	                    return false;
	                }
	                if (MusicUtils.isListInFavoList(getActivity(), songinfo)) {
	                    MusicUtils.removeListFromFavoList(getActivity(), songinfo);
	                    showMessage(R.string.favo_cancel_tip);
	                } else {
	                    MusicUtils.addToPlayFavorite(getActivity(), songinfo);
	                    showMessage(R.string.favo_success_tip);
	                }
	                exitActionMode();
	                break;
	
	            }
	            case 22: {
	                // Share is enabled only when exactly one row is checked (see
	                // onItemCheckedStateChanged), so items[0] is the song sent. It goes with type
	                // 1 and its id, title and artist.
	                long[] items = mToneList.getCheckedItemIds();
	                if (items == null || items.length == 0) {
	                    exitActionMode();
	                    return false;
	                }
	                final long[] songinfo = MusicUtils.bulkInsertSongInfo2(mContext, mAdapter.mSongsList,
	                        items);
	                if (songinfo == null || songinfo.length == 0) {
	                    exitActionMode();
	                    return false;
	                }
	                final Intent share = new Intent();
	                share.setClass(getActivity(), ShareActivity.class);
	                share.putExtra("type", 1);
	                share.putExtra("id", mAdapter.mSongsList.get((int) items[0]).mSongId);
	                share.putExtra("title", mAdapter.mSongsList.get((int) items[0]).mSongName);
	                share.putExtra("artist", mAdapter.mSongsList.get((int) items[0]).mArtistName);
	                startActivity(share);
	                exitActionMode();
	                return true;
	            }
	            case 3:{
	                // The target playlist id comes from the chosen item's intent extra "playlist"
	                // and defaults to 0. The songs are added unless MusicUtils reports them as
	                // already in that playlist.
	                Intent intent = item.getIntent();
	                long[] items     = mToneList.getCheckedItemIds();
	                long  playlist   = intent.getLongExtra("playlist", 0);
	                final long[] songinfo = MusicUtils.bulkInsertSongInfo2(mContext, mAdapter.mSongsList,
	                        items);
	                if (songinfo == null) {
	                    BeanLog.d("test", "ADD_FAVORITE ERROR");
	                    exitActionMode();
	                    return false;
	                }
	                if (MusicUtils.isInPlayList(getActivity(), playlist, songinfo)) {
	                    showMessage(R.string.add_playlist_cancel_tip);
	                } else {
	                    MusicUtils.addToPlaylist(getActivity(), songinfo, playlist);
	                    showMessage(R.string.add_playlist_success_tip);
	                }
	                exitActionMode();
	                return true;
	            }
	            case 4:{
	                // The mode is left open so the checked rows survive until onActivityResult
	                // handles request code 4.
	                Intent intent = new Intent();
	                intent.setClass(getActivity(), CreatePlaylistActivity.class);
	                startActivityForResult(intent, 4);
	                return true;
	            }
	            case 10:{
	                // Deletion is forwarded only for cloud playlists. Either way the mode ends.
	                long[] ids = mToneList.getCheckedItemIds();
	                if(ids == null || ids.length ==0 ){
	                    exitActionMode();
	                    return false;
	                }
	                if (isCloudPlaylist()) {
	                    onMusicDelete(ids);
	                }
	                exitActionMode();
	                return true;
	            }
	            case 12:{
	                // Adds the checked rows to the current playing list by their local ids.
	                long[] ids = mToneList.getCheckedItemIds();
	                if(ids == null || ids.length ==0 ){
	                    exitActionMode();
	                    return false;
	                }
	                final long[] songinfo = MusicUtils.bulkInsertSongInfo2(mContext, mAdapter.mSongsList,
	                        ids);
	                if (songinfo == null) {
	                    BeanLog.d("test", "ADD_FAVORITE ERROR");
	                    exitActionMode();
	                    return false;
	                }
	                MusicUtils.addToCurrentPlaylist(getActivity(), songinfo);
	                exitActionMode();
	                return true;
	            }
	            default: {
	                break;
                }
            }
            return false;
        }

        // The favorite and share items exist only in the non-lossless menu, so they are looked up
        // only there. The favorite title flips to "delete" when MusicUtils finds the checked song
        // ids in the favorites. Share is enabled for exactly one checked row.
        public final void onItemCheckedStateChanged(ActionMode mode,int position, long id, boolean checked) {
            final long[] items = mToneList.getCheckedItemIds();
            if (!isLosslessMusicList()) {
                final MenuItem fav = mode.getMenu().findItem(16);
                if(MusicUtils.netSongInFavoriteList(getActivity(), getSongIdlist(items))){
                    fav.setIcon(R.drawable.bottommenu_favorite);
                    fav.setTitle(R.string.del_favorite);
                }else{
                    fav.setIcon(R.drawable.bottommenu_unfavorite);
                    fav.setTitle(R.string.addfavorite);
                }
                
                MenuItem shareMenuItem = mode.getMenu().findItem(22);
                if (mToneList.getCheckedItemCount() > 1) {
                    shareMenuItem.setEnabled(false);
                } else {
                    shareMenuItem.setEnabled(true);
                }
            }
            if (mSelectText != null) {
                mSelectText.setText(String.format(mChooseFormat, mToneList.getCheckedItemCount()));
            }
            if(!autoChangeChecked){
                final long[] checkedItemIds = mToneList.getCheckedItemIds();
                // Syncs the select-all box with user clicks. For example, 20 song rows with 20
                // checked turns it on, and any lower count turns it off. Rows are redrawn only
                // while something remains checked.
                if(mSelectState != null && mToneList.getCount() - mToneList.getHeaderViewsCount() - mToneList.getFooterViewsCount() == mToneList.getCheckedItemCount()){
                        if(!mSelectState.isChecked())
                            mSelectState.setChecked(true);
                }else if(mSelectState != null){
                        if(mSelectState.isChecked())
                            mSelectState.setChecked(false);
                }
                if(checkedItemIds != null && checkedItemIds.length != 0){
                    BeanLog.d("ActionMode onItemCheckedStateChanged" + position);
                    
                    mAdapter.notifyDataSetInvalidated();
                }
            }
        }
        
    };
    

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        mIsNetWorkAvail = NetworkHelper.isNetworkAvailable(mContext);
        if (!mIsNetWorkAvail) {
            ToastUtil.showMessage(mContext, R.string.network_unavailable);
        } else {
            try {
                if (MusicUtils.getBooleanPref(getActivity(),
                        "only_wifi_download_switch", true)
                        && !NetworkHelper
                                .isWifiConnected(getActivity().getApplicationContext())) {
                    MusicUtils.createNetworkRemindDialog(getActivity()
                            .getApplicationContext(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MusicUtils.setBooleanPref(mContext,
                                    "only_wifi_download_switch", false);
                            MusicUtils.insertSongInfo2(mContext, mAdapter.mSongsList.get(position));
                            playOnlineMusic(mAdapter.mSongsList.get(position));
                        }
                    });
                } else {
                    MusicUtils.insertSongInfo2(mContext, mAdapter.mSongsList.get(position));
                    playOnlineMusic(mAdapter.mSongsList.get(position));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Subclasses may override this. The default queues the song by its online id.
     */
    protected void playOnlineMusic(MusicEntry entry) {
        MusicUtils.addNetToNowingPlaying(mContext, entry.mSongId);
    }
    
    /**
     * Needs the fragment to be attached, since it reads getActivity.
     */
    private void showMessage(int res) {
        ToastUtil.showMessage(this.getActivity().getApplicationContext(), res);
    }
    
    /**
     * Handles the result of CreatePlaylistActivity started with request 4. The new playlist id is
     * the last Uri path segment, so a Uri ending in /7 gives playlist 7. The currently checked
     * rows are then added to it, as in the action-mode playlist branch. The action mode ends for
     * every result of request 4, including a cancel.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
            switch (requestCode) {
	            case 4: {
	                long[] items ;
	                long   playlist ;
	                if (responseCode == Activity.RESULT_OK) {
	                    Uri uri = intent.getData();
	                    if (uri != null) {
	                        items     = mToneList.getCheckedItemIds();
	                        playlist  = Integer.valueOf(uri.getLastPathSegment()).intValue();
	                        final long[] songinfo = MusicUtils.bulkInsertSongInfo2(mContext, mAdapter.mSongsList,
	                                items);
	                        if (songinfo != null) {
	                            BeanLog.d("test", "ADD_FAVORITE ERROR");
	                            if (MusicUtils.isInPlayList(getActivity(), playlist, songinfo)) {
	                                showMessage(R.string.add_playlist_cancel_tip);
	                            } else {
	                                MusicUtils.addToPlaylist(getActivity(), songinfo, playlist);
	                                showMessage(R.string.add_playlist_success_tip);
	                            }
	                        }
	                    }
	                }
                    exitActionMode();
	                break;
                }
            }
    }

    
    /**
     * Turns checked positions into online song ids. For example, {0, 3} gives the ids of rows 0
     * and 3. A null array returns null.
     */
    private String[] getSongIdlist(long[] songIds){
        if(songIds == null)
            return null;
        final String[] strlist = new String[songIds.length];
        for(int index = 0 ; index < songIds.length;index++){
            strlist[index] = mAdapter.mSongsList.get((int) songIds[index]).mSongId;
        }
        return strlist;
    }
    
   @Override
   public boolean onContextItemSelected(MenuItem item) {
       switch(item.getItemId()){
           case 16:{
               long songId = MusicUtils.insertSongInfo2(mContext, mAdapter.mSongsList.get(mSelectPosition));
               if (songId < 0) {
                   BeanLog.d("test", "ADD_FAVORITE ERROR");
                   return false;
               }
               MusicUtils.addToPlayFavorite(getActivity(), new long[] {songId});
               showMessage(R.string.favo_success_tip);
               break;
           }
           case 17:{
               long itemId = MusicUtils.getNetSongAudio_Id(getActivity(), mAdapter.mSongsList.get((int) mSelectPosition).mSongId);
               if(itemId < 0){
                   BeanLog.d("test", "DEL_FAVORITEs ERROR");
                   return false;
               }
               MusicUtils.removeFavoList(getActivity(), itemId);
               showMessage(R.string.favo_cancel_tip);
               break;
           }
           case 3:{
               long songId = MusicUtils.insertSongInfo2(mContext, mAdapter.mSongsList.get(mSelectPosition));
               if (songId < 0) {
                   BeanLog.d("test", "PLAYLIST_SELECTED ERROR");
                   return false;
               }
               BeanLog.d("test", "PLAYLIST_SELECTED OK");
               long playlist = item.getIntent().getLongExtra("playlist", 0);
               if(MusicUtils.isInPlayList(getActivity(), playlist, songId)){
                   showMessage(R.string.add_playlist_cancel_tip);
               }else{
                   MusicUtils.addToPlaylist(getActivity(), new long[] {songId}, playlist);
                   showMessage(R.string.add_playlist_success_tip);
               }
               return true;
           }
           case 22: {
               return true;
           }
           case 4:{
               Intent intent = new Intent();
               intent.setClass(getActivity(), CreatePlaylistActivity.class);
               startActivityForResult(intent, 4);
               return true;
           }
           case DOWNLOAD: {
               if (!NetworkHelper.isNetworkConnected(mContext)) {
                   ToastUtil.showMessage(mContext, R.string.network_is_not_connected);
                   return true;
               }
               
               try {
                   if (MusicUtils.getBooleanPref(mContext,
                           "only_wifi_download_switch", true)
                           && !NetworkHelper.isWifiConnected(mContext)) {
                       MusicUtils.createNetworkRemindDialog(getActivity(),
                               new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       MusicUtils.setBooleanPref(mContext,
                                               "only_wifi_download_switch", false);
                                       downloadSong(mSelectPosition);
                                   }
                               });
                   } else {
                       downloadSong(mSelectPosition);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
               return true;
           }
           
           default:break;
       }
       return super.onContextItemSelected(item);
   }


   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
       SubMenu sub;
       // The menu is built only when the pressed row is a song. Its position is kept in
       // mSelectPosition for onContextItemSelected.
       final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
       // info.id is the adapter id, which equals the row position, so a negative id means the
       // pressed view is not a song row.
       final Integer selectedPosition = (info != null && info.id >= 0) ? Integer.valueOf((int) info.id) : null;
       if (selectedPosition != null){
           sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
           MusicUtils.makePlaylistMenu(getActivity(), sub);
           // Only one of the two favorite items is added: 17 to remove when the song is already a
           // favorite, 16 to add otherwise.
           final boolean isFavo = MusicUtils.netSongInFavoriteList(getActivity(),mAdapter.mSongsList.get((int) selectedPosition).mSongId);
           if(isFavo){
               menu.add(0, 17, 0, R.string.del_favorite);
           }else{
               menu.add(0, 16, 0, R.string.addfavorite);
           }
           menu.add(0, 22, 0, R.string.shareinfo);
           menu.add(0, DOWNLOAD, 0, R.string.download_whole_song);
           mSelectPosition = selectedPosition;
           menu.setHeaderTitle(mAdapter.mSongsList.get(selectedPosition).mSongName);
       }
   }

    /**
     * Hooks that subclasses may override. Both return null here.
     */
    protected String getChartId(){
        return null;
    }

    protected String getChartName(){
        return null;
    }
    /**
     * pos indexes mSongsList. The song's online id must parse as a long, or Long.valueOf throws.
     * Quality comes from DownloadUtil, but lossless lists always request "1000". The result is the
     * download manager's code. When the list or the manager is null, no download is started and
     * 2000 is returned. The batch loops stop on some of these codes.
     */
    protected int downloadSong(int pos) {

        if (mAdapter.mSongsList != null) {
            MusicDownloadManager manager = MusicDownloadManager
                    .getInstance(getActivity().getApplicationContext());
            BeanLog.v("debug", "downloadSong, BaseMusiclistFragment");
            long id = Long.valueOf(mAdapter.mSongsList.get(pos).mSongId);
            String quality = DownloadUtil.getDownloadQuality(mContext);
            if (isLosslessMusicList()) {
                quality = "1000";
            }
            CommonDownloadListener listener = new CommonDownloadListener(getActivity());
            BasicMusicEntry entry = new BasicMusicEntry(id, quality, listener);
            if (manager != null) {
                return manager.startDownload(entry);
            }
        }
      return 2000;
    }

    /**
     * mTotalCount is the total reported by the latest result, and mCurrCount counts the rows
     * appended so far. onRefresh compares the two to decide whether another page exists.
     */
    protected int mTotalCount;
    private int mCurrCount = 0;
    
    /**
     * Appends a page only while fewer rows are loaded than the total. For example, with a total of
     * 45 and pages of 20, mCurrCount goes 20, 40, 45, and the next pull shows the no-more-data
     * toast. A null list still counts as LOAD_OK but shows the no-data view. The refresh indicator
     * stops in every case.
     */
    protected void onComplete(List<MusicEntry> list, int count) {
        if(null != list) {
            mTotalCount = count;
            if (mCurrCount < mTotalCount) {
            	mCurrCount += list.size();
            	BeanLog.d("onComplete", " mCurrCount = " + mCurrCount);
	            mState = State.LOAD_OK;
	            mAdapter.mSongsList.addAll((ArrayList<MusicEntry>) list);
	            mAdapter.notifyDataSetChanged();
            }
            mPageNumber++;
        } else {
            mState = State.LOAD_OK;
            this.mTotalCount = count;
            showNoData();
        }
        BeanLog.d("online", "onComplete count = " + count);
        mToneList.onRefreshComplete();
    }

    protected void onRemoveMusic(long[] positions) {
        synchronized(this) {
            // The clone keeps the caller's array in its original order. For example, positions {4,
            // 1} are removed as 4 and then 1.
            long[] sorted = positions.clone();
            Arrays.sort(sorted);
            for (int i = sorted.length - 1; i >= 0; i--) {
                long pos = sorted[i];
            	BeanLog.d(TAG, "onRemoveMusic pos = " + pos);
                // Each removal shifts later entries down by one, so positions are taken in
                // descending order, and each still names the intended song. Both counters drop
                // with the list, which keeps the check in onRefresh in step.
                mAdapter.mSongsList.remove((int) pos);
                mCurrCount--;
                mTotalCount--;
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * position indexes mSongsList directly, as adapter ids equal positions.
     */
    protected String getMusicId(long position) {
        return mAdapter.mSongsList.get((int) position).mSongId;
    }
    
    protected void onError(int error) {
        // Only error 1 means an empty result. Any other error during the first load shows the
        // retry view; later it just stops the refresh indicator and keeps the current state.
        if (1 == error){
            mState = State.LOAD_NULL;
            showNoData();
        } else if (mState == State.LOADING) {
            mState = State.LOAD_ERROR;
            showLoadAgain();
        }
        // Stopped for every error, so a failed pull does not leave the indicator spinning.
        mToneList.onRefreshComplete();
    }

    @Override
    public void onRefresh() {
        if (mCurrCount < mTotalCount) {
            loadData();
        } else {
            ToastUtil.showMessage(mContext, R.string.no_more_data);
            mToneList.onRefreshComplete();
        }
    }
    
    /**
     * mSongsList is filled by onComplete, shrunk by onRemoveMusic and read by the fragment
     * directly. getItemId returns the position and hasStableIds is true, which lets the list
     * report checked ids and lets the fragment use each id as an index.
     */
    public class MusicAdapter extends BaseAdapter {
        public ArrayList<MusicEntry> mSongsList = new ArrayList<MusicEntry>();

        @Override
        public int getCount() {
            return null == mSongsList ? 0 : mSongsList.size();
        }

        @Override
        public Object getItem(int pos) {
            return null == mSongsList ? null : mSongsList.get(pos);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }
        
        public boolean hasStableIds() {
            return true;
        }
        
        /**
         * Reuses rows through ViewHolder tags. The checkbox is visible only during the action mode
         * and mirrors the list's own check state for that position, so notifyDataSetInvalidated is
         * enough to bring it up to date.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	if (convertView == null) {
        	    BeanLog.d(TAG, "new view");
        		holder = new ViewHolder();
        		convertView = ((LayoutInflater)BaseMusiclistFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.online_tone_list_item, null, false);
        		holder.musicName = (TextView)convertView.findViewById(R.id.tone_name);
        		holder.artistName     = (TextView)convertView.findViewById(R.id.tone_artist);
        		holder.box        = (CheckBox) convertView.findViewById(R.id.selectcheckoutbox);
        		convertView.setTag(holder);
        	} else {
        	    BeanLog.d(TAG, "getTag");
        		holder = (ViewHolder)convertView.getTag();
        	}

        	holder.musicName.setText(mSongsList.get(position).mSongName);
        	holder.artistName.setText(mSongsList.get(position).mArtistName);
        	if(mActionMode){
        	    holder.box.setVisibility(View.VISIBLE);
        	    if(mToneList.isItemChecked(position)){
        	        holder.box.setChecked(true);
        	    }else{
                    holder.box.setChecked(false);
        	    }
        	}else{
        	    holder.box.setVisibility(View.GONE);
        	}
        	
        	return convertView;
        }
        
        public class ViewHolder{
            CheckBox       box;
            TextView       musicName;
            TextView       artistName;
        }
    }
    

    /**
     * Subclasses return true to get the lossless action menu. It also makes downloadSong force the
     * "1000" quality.
     */
    protected boolean isLosslessMusicList() {
        return false;
    }
    
}
