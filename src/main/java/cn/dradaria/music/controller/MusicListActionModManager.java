/*
 * Manages a contextual ActionMode for multi-selection in a song list. It builds the bottom menu
 * for local or online lists, keeps the "chosen" label, the select-all box and the visible items in
 * step with the checked count, and dispatches item clicks to playlist, favorite, delete, ringtone,
 * share and download actions. The host supplies selection and song data through
 * ActionModeListener, and network song ids through ActionOnlineModeListener. The setIsOnline,
 * setDelete, setHasLocalDownload and setIsLocalDetail flags are read when the menu is created, so
 * they must be set before startActionMode. The overflow popup maps a clicked row index back to the
 * same menu ids through MAP or mLocalPopMenuMap.
 */
package cn.dradaria.music.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.AddToPlaylistActivity;
import cn.dradaria.music.CreatePlaylistActivity;
import cn.dradaria.music.DeleteItems;
import cn.dradaria.music.adapter.download.DownloadUtil;
import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.DrmUtils;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MusicModel;
import cn.dradaria.music.share.ShareActivity;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.ToastUtil;

import com.dradaria.widget.NubiaMorePopup;
import com.dradaria.widget.NubiaSelectAll;

import java.util.ArrayList;
import java.util.List;

public class MusicListActionModManager implements MusicUtils.Defs{
	
	public static final String TAG = "actionmomanager";
	/**
	 * Menu id of the download action. It is used both as a direct action-bar item and as an entry
	 * in the popup row maps.
	 */
	protected static final int DOWNLOAD = 28;
	/**
	 * Set when the menu is created and again by startActionMode; reset to null in
	 * onDestroyActionMode. exitActionMode does nothing while it is null.
	 */
	private ActionMode mMode;
	private Context mContext;
	/**
	 * Format string filled with the checked count to produce the label text.
	 */
	private String mChooseFormat;
	/**
	 * True from menu creation until onDestroyActionMode. The popup handlers check it before
	 * finishing the mode a second time.
	 */
	private boolean mActionMode = false;
	private boolean mIsOnline = false;
	private NubiaSelectAll mSelectState;
	private TextView mSelectText;
	private boolean mDelete = false;
	private boolean mIsLocalDetail = false;
	private boolean mIsShareFile = false;
	/**
	 * Cached action menu view found by walking the window's view tree. Only its layout params are
	 * changed.
	 */
	private ViewGroup mActionMenuView = null;
	/**
	 * Starts true so the first layout pass searches the view tree. Menu changes set it again so
	 * the cached view is searched for anew.
	 */
	private boolean mResetActionMenuFlag = true;
    /**
     * When set, local lists trade the share or playlist slot for an overflow that offers download.
     */
    private boolean mHasLocalDownload = false;
    
    /**
     * Maps online popup rows to menu ids. Row 0 is DOWNLOAD and row 1 is share (23), so the row
     * order must match the online popup string array.
     */
    protected int[] MAP;
    /**
     * Maps local popup rows to menu ids and is rebuilt on each local menu creation.
     */
    private int[] mLocalPopMenuMap;
    private ActionModeListener mCallback;
    private ActionOnlineModeListener mOnlineCallback;
    private boolean autoChangeChecked;

    private static final int ITEM_CHECK_CHANGE = 1;
    
    /**
     * Default Handler constructor, so it binds to the looper of the creating thread; build the
     * manager on the UI thread. An ITEM_CHECK_CHANGE message carries the ActionMode in obj and
     * runs the refresh on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case ITEM_CHECK_CHANGE:
                ActionMode actionbar = (ActionMode) msg.obj;
                processItemStateChanged(actionbar);
                break;
            
            default:
                break;
        }
      }
    };

	
    /**
     * The select-all box only delegates to the host. Its checked state is set afterwards by
     * processItemStateChanged from the counts, not toggled here.
     */
    protected final View.OnClickListener mCheckListener = new View.OnClickListener() {

        
        @Override
        public final void onClick(View v) {
            selectAllorNone();
        }
    };
    
	public final ActionModeCallback.IActionModeListener mActionModeListener = new ActionModeCallback.IActionModeListener() {
		

		@Override
		public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (!mIsOnline) {
				createLocalChoiceModeMenu(mode, menu);
			}else {
				createOnlineChoicModeMenu(mode, menu);
			}
			setActionbarMenuLayout();
			if (mCallback != null) {
				mCallback.onCreateActionMode(mode, menu);
			}
			return true;
		}
		
		
		@Override
		public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mCallback != null) {
				mCallback.onPrepareActionMode(mode, menu);
			}
			return true;
		}
		
		@Override
		public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			long[] list = null;
			switch (item.getItemId()) {
			case 1: // add to playlist
				mCallback.doUmengCallback("add_to_playlist");
				// Checked ids are list row ids. getAudioIdlist converts them to audio ids before
				// anything is handed on.
				list = mCallback.getCheckedItemIds();
				if (list == null || list.length == 0) {
					exitActionMode();
					return false;
				}
				list = mCallback.getAudioIdlist(list);
				Intent intent = new Intent();
				intent.setClass(mContext, AddToPlaylistActivity.class);
				intent.putExtra("audioslist", list);
				mContext.startActivity(intent);
				exitActionMode();
				break;
			case 4: // new playlist
				Intent inte = new Intent();
				inte.setClass(mContext, CreatePlaylistActivity.class);
				// Request code 4 goes through the host's startActivityForresult, so the host
				// receives the created-playlist result.
				mCallback.startActivityForresult(inte, 4);
				exitActionMode();
				break;
			case 3: // playlist selected
				list = mCallback.getCheckedItemIds();
				if (list == null || list.length == 0) {
					exitActionMode();
					return false;
				}
				// The target playlist id travels in the clicked item's intent extra "playlist"; 0
				// is used when the extra is absent.
				long plid = item.getIntent().getLongExtra("playlist", 0);
				list = mCallback.getAudioIdlist(list);
                if(null==list){
                    BeanLog.d("test", "ADD_FAVORITE ERROR");
                    exitActionMode();
                    return false;
                }
				// If isInPlayList reports the songs as already present, nothing is added and the
				// cancel tip is shown instead.
				if(MusicUtils.isInPlayList(mContext, plid, list)){
                    showMessage(R.string.add_playlist_cancel_tip);
                }else{
                    MusicUtils.addToPlaylist(mContext, list, plid);
                    showMessage(R.string.add_playlist_success_tip);
                }
				exitActionMode();
				break;
			case 10: // delete
				// delete and setRingtone do their own empty-selection checks and finish the mode
				// themselves.
				delete();
				break;
			case 14: // remove from list
				mCallback.doUmengCallback("delete_music");
				list = mCallback.getCheckedItemIds();
				if (list == null || list.length == 0) {
					exitActionMode();
					return false;
				}
				mCallback.removeItem(list, false);
				exitActionMode();
				break;
			case 2: // set ringtone
				setRingtone();
				break;
            case DOWNLOAD:
                download();
                break;
			case 23: // share
			    shareFile();
				break;
			case 26: // add to playing now

			    mCallback.doUmengCallback("add_to_playing");
			    if(mCallback == null){
			        exitActionMode();
			        return false;
			    }
			    
                long[] tempids = mCallback.getCheckedItemIds();
                final long[] audioIds = mCallback.getAudioIdlist(tempids);
			    // Local songs are queued at once. Otherwise the network rules below decide, with
			    // the same Wi-Fi-only preference that download uses.
			    if(mCallback.existLocalSong()){
				    // The playlist insert runs on a background thread, so the mode exits without
				    // waiting for it.
				    new Thread() {
	                    public void run() {
	                        MusicUtils.addToCurrentPlaylist(mContext, audioIds);
	                    }  
				    }.start();    
				    exitActionMode();
			    } else {
			        if (!NetworkHelper.isNetworkConnected(mContext)) {
			            ToastUtil.showMessage(mContext.getApplicationContext(), R.string.network_unavailable, 0);
			            exitActionMode();
			            break;
			        }
		            boolean isWifiConnected = false;
			        // Any failure while checking Wi-Fi leaves isWifiConnected false, which is
			        // treated as mobile data.
			        try {
			            isWifiConnected = NetworkHelper.isWifiConnected(mContext.getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
			        // The preference defaults to true, meaning Wi-Fi only. On mobile data a
			        // reminder dialog appears. Confirming it turns the preference off for later
			        // calls and then queues the songs; dismissing it another way queues nothing.
			        boolean onlyWifi = MusicUtils.getBooleanPref(mContext.getApplicationContext(), "only_wifi_download_switch", true);
			        if ((onlyWifi) && (!isWifiConnected)) {
			            
			            MusicUtils.createNetworkRemindDialog(mContext,
			                    new DialogInterface.OnClickListener() {
			                        public final void onClick(DialogInterface dialog, int which) {
			                            MusicUtils.setBooleanPref(mContext.getApplicationContext(), "only_wifi_download_switch", false);
			                            new Thread() {
			                                public void run() {
			                                    MusicUtils.addToCurrentPlaylist(mContext, audioIds);
			                                }
			                            }.start();
			                            dialog.dismiss();
			                            ToastUtil.showMessage(mContext.getApplicationContext(), R.string.close_wifi_remind, 0);
			                        }
			                    });
			        } else {
                        new Thread() {
                            public void run() {
                                MusicUtils.addToCurrentPlaylist(mContext, audioIds);
                            }
                        }.start();
			        }    
			        // The mode exits right after the dialog is shown. The dialog callback still
			        // works because audioIds was captured as a final local.
			        exitActionMode();
			        break;
			    }
				break;
			case 16: // favorite
			    mCallback.doUmengCallback("fav_music");
                long[] listfav = mCallback.getCheckedItemIds();
                if (listfav == null || listfav.length == 0) {
                    exitActionMode();
                    return false;
                }
                listfav = mCallback.getAudioIdlist(listfav);
                
                // Toggles: if isListInFavoList reports the selection as favorites it is removed,
                // otherwise it is added; the toast shows which happened.
                if(MusicUtils.isListInFavoList(mContext, listfav)){
                    MusicUtils.removeListFromFavoList(mContext, listfav);
                    showMessage(R.string.favo_cancel_tip);
                }else{
                    MusicUtils.addToPlayFavorite(mContext, listfav);
                    showMessage(R.string.favo_success_tip);
                }
                
                exitActionMode();
				break;
			case 25: // more popup
				// Only opens the popup. The mode stays active until a popup row is chosen.
				showActionbarMorePopup();
				break;
			default:
				break;	
			}
				
			return true;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
		    // Drops queued refreshes so none runs against the finished mode.
		    mHandler.removeMessages(ITEM_CHECK_CHANGE);
			if (mCallback != null) {
				mCallback.onDestroyActionMode(mode);
			}
			mActionMode = false;
			mMode = null;
		}	
	};	

	
	public MusicListActionModManager(Context context, ActionModeListener callback) {
		mContext = context;
		mCallback = callback;
		// The label format is read once here, so a later configuration change keeps the old
		// string.
		mChooseFormat = mContext.getResources().getString(R.string.has_choose_item);
	}
	
	public void setIsOnline(boolean isonline){
		mIsOnline = isonline;
	}
	
	public void setDelete(boolean del){
		mDelete = del;
	}
	
    public void setHasLocalDownload(boolean hasLocalDownload) {
        mHasLocalDownload = hasLocalDownload;
    }
	
	public void setIsLocalDetail(boolean localdetail) {
		this.mIsLocalDetail = localdetail;
	}
	
	public boolean isActionMode(){
		return mActionMode;
	}
	
	public void setOnlineCallback(ActionOnlineModeListener callback) {
		mOnlineCallback = callback;
	}
	
	public ActionMode getActionMode() {
		return mMode;
	}

	/**
	 * Local variant. Example: with mDelete false and no local download the popup map is {14, 2},
	 * so row 0 removes from the list and row 1 sets a ringtone. mHasLocalDownload replaces it with
	 * {DOWNLOAD, 1}. mIsShareFile enables the share logic for single selections in
	 * processItemStateChanged.
	 */
	public void createLocalChoiceModeMenu(ActionMode mode, Menu menu){
		BeanLog.d("ActionMode onCreateActionMode");	
		if (!mDelete) {
			mLocalPopMenuMap = new int[] { 14, 2 };
		} else {
			mLocalPopMenuMap = new int[] { 10, 2 };
		}
        if (mHasLocalDownload) {
            mLocalPopMenuMap = new int[] { DOWNLOAD, 1 };
        }
		mActionMode = true;
		mIsShareFile = true;
		showActionbarItems(menu);	
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom view holds the count label and the select-all box. Both are referenced later
		// by processItemStateChanged, so that method needs the menu to have been created first.
		View customNav = inflater.inflate(R.layout.actionmod_customlayout,null);
		mSelectText = (TextView)customNav.findViewById(R.id.selecttxt);
		mSelectState = (NubiaSelectAll)customNav.findViewById(R.id.select);
		mSelectState.setOnClickListener(mCheckListener);
		mode.setCustomView(customNav);	
		mMode = mode;
	}
	
	public void createOnlineChoicModeMenu(ActionMode mode, Menu menu){
		// Online lists always show favorite, add to playlist, add to playing and more. Download
		// and share are reached through the popup via MAP.
		MAP = new int[] {DOWNLOAD, 23};
		mActionMode = true;
		menu.add(0, 16, 0, R.string.addfavorite)
				.setIcon(R.drawable.bottommenu_unfavorite)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, R.string.add_to_playlist)
				.setIcon(R.drawable.bottommenu_addtoplaylist)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 26, 0, R.string.add_to_playlist)
				.setIcon(R.drawable.bottommenu_addtoplaying)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 25, 0, R.string.local_more)
				.setIcon(R.drawable.bottommenu_more)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflater.inflate(R.layout.actionmod_customlayout,
				null);
		mSelectText = (TextView) customNav.findViewById(R.id.selecttxt);
		mSelectState = (NubiaSelectAll) customNav.findViewById(R.id.select);
		mSelectState.setOnClickListener(mCheckListener);
		mode.setCustomView(customNav);
		mMode = mode;
	}
	
	/**
	 * Finishing the mode makes the framework call onDestroyActionMode, which clears mMode.
	 * Repeated calls after that do nothing.
	 */
	public void exitActionMode() {
		if (mMode != null) {
			mMode.finish();
		}
	}
	
	/**
	 * Returns 2000 when there is no online callback or the download manager is null, 201 when the
	 * song id is negative, and otherwise whatever startDownload returns. The position is handed to
	 * getNetSongId; the download quality and a new listener are created for each call.
	 */
	protected int downloadSong(int position) {
        int errorCode = 2000;
        if (mOnlineCallback != null) {
            MusicDownloadManager manager = MusicDownloadManager.getInstance(mContext);
            BeanLog.v("debug", "downloadSong, BaseMusiclistFragment");
            long songId = mOnlineCallback.getNetSongId(position);
            if (songId < 0) {
                errorCode = 201;
            } else {
                String quality = DownloadUtil.getDownloadQuality(mContext);
                CommonDownloadListener listener = new CommonDownloadListener(mContext);
                BasicMusicEntry model = new BasicMusicEntry(songId, quality, listener);
                if (manager != null) {
                    errorCode = manager.startDownload(model);
                }
            }
        }
        return errorCode;
    }
    
    /**
     * Reads the data column of the row whose _id matches. Returns null when the cursor is null or
     * empty and closes the cursor when one is returned.
     */
    private String getMusicPath(long id) {
        String path = null;
        Cursor c = MusicUtils.query(mContext,
                Uri.parse("content://nubia.music.preset/audios"), new String[] {
                        "data"
                }, "_id=" + id, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }
    
    /**
     * Stored by setRingtone so the card dialog's listener can read them after the mode has exited.
     */
    private String mMusicPath = null;
    private long mMusicId = -1;
    
    /**
     * The dialog index is 0-based and follows the order card one, card two, so which + 1 yields
     * card type 1 or 2.
     */
    private DialogInterface.OnClickListener setRingListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
            setRingtoneForCard(which + 1);
        }
    };
    
    private void setRingtoneForCard(int type) {
        // A DRM file without verified rights only shows a failure toast; any other file is set as
        // the ringtone for the given card.
        if (DrmUtils.isDRMFile(mContext, mMusicPath) && !DrmUtils.isHasVerifyRights(mContext, mMusicPath)) {
            ToastUtil.showMessage(mContext, R.string.fail_to_set_ringtone);
        } else {
            MusicUtils.setCallRingtone(mContext, mMusicId, type);
        }
    }
	
    public interface ActionOnlineModeListener {
        public long getNetSongId(int position);
    }
    
	public interface ActionModeListener {
	    public boolean onCreateActionMode(ActionMode mode, Menu menu);
		public boolean onDestroyActionMode(ActionMode mode);
		public boolean onPrepareActionMode(ActionMode mode, Menu menu);
		public int getCheckedItemCount();
		public long[] getCheckedItemIds();
		public ListView getListView();
		public int getUnfilteredItemCount();
		public void removeItem(long[] playlist, boolean islocal);
		public void startActivityForresult(Intent intent, int value);
		public long[] getAudioIdlist(long[] playnowlist);
		public void setFavoriteButton(MenuItem item,final long[] list);
		public MusicModel getMusicModel(long id);
		public void selectAllorNone();
		public void doUmengCallback(String count);
        public boolean existLocalSong();
	}
	
	private void showMessage(int id) {
        ToastUtil.showMessage(mContext.getApplicationContext(), id, 0);
    }
	
	/**
	 * Refreshes the label, then reshapes the menu for zero, one or several checked items. The
	 * label is set before the null checks, so it also runs when the mode has no menu.
	 */
	private void processItemStateChanged(ActionMode actionbar) {
	    mSelectText.setText(String.format(mChooseFormat, mCallback.getCheckedItemCount()));
		if (null == actionbar || null == actionbar.getMenu()) {
			return;
		}
		// With nothing checked, the select-all box is cleared and every item is disabled until a
		// selection returns.
		if (mCallback.getCheckedItemCount() == 0) {
			mSelectState.setChecked(false);
			disableActionbarMenu(actionbar.getMenu());
		}else if (!autoChangeChecked) {
			// Select-all is shown as ticked only when the checked count equals the unfiltered
			// total. Example: 12 of 12 ticks it, 11 of 12 clears it.
			if (mCallback.getUnfilteredItemCount() == mCallback
					.getCheckedItemCount() && mCallback.getCheckedItemCount() != 0) {
				mSelectState.setChecked(true);
			} else {
				mSelectState.setChecked(false);
			}
			enableActionbarMenu(actionbar.getMenu());
			int n = 0;
            long[] list = mCallback.getCheckedItemIds();
            MenuItem pre = null;
            MenuItem next = null;
            Menu menu = actionbar.getMenu();
            pre = menu.findItem(22);
            next = menu.findItem(19);
            MenuItem shareItem = menu.findItem(23);
            // With several checked, items 22 and 19 are disabled and share is removed because it
            // acts on one song. Online lists swap the more item for download; local lists with
            // downloads swap it for add-to-playlist plus download.
            if (mCallback.getCheckedItemCount() > 1 ) {
                if (pre != null) {
					pre.setEnabled(false);
				}
				if (next != null) {
					next.setEnabled(false);
				}
				if (shareItem != null) {
				    mResetActionMenuFlag =true;
                    menu.removeItem(23);
                }
                if (mIsOnline) {                                    
                    menu.removeItem(25);
                    if (menu.findItem(DOWNLOAD) == null) {
                        mResetActionMenuFlag =true;
                        menu.add(0, DOWNLOAD, 0, R.string.download_whole_song)
                                .setIcon(R.drawable.bottommenu_download)
                                .setShowAsAction(
                                        MenuItem.SHOW_AS_ACTION_ALWAYS
                                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }else {
                    if(mHasLocalDownload){
                        menu.removeItem(25);
                        if (menu.findItem(1) == null) {
                            menu.add(0, 1, 2, R.string.add_to_playlist)
                                    .setIcon(R.drawable.bottommenu_addtoplaylist)
                                    .setShowAsAction(
                                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        }
                        
                        if (menu.findItem(DOWNLOAD) == null) {
                            menu.add(0, DOWNLOAD, 3, R.string.download_whole_song)
                                    .setIcon(R.drawable.bottommenu_download)
                                    .setShowAsAction(
                                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        }
                    }
                    showActionbarMultiChooseItem(menu);
                }
			} else {
				if (pre != null) {
					pre.setEnabled(true);
				}
				if (next != null) {
					next.setEnabled(true);
				}
				
				// Single selection: share is offered only when the song is neither local nor, for
				// local lists, already downloaded. Otherwise share is removed and, with local
				// downloads, more is replaced by add-to-playlist and download.
				if (mIsShareFile) {
					if(!(MusicUtils.isSongLocal(mContext, mCallback.getAudioIdlist(list)) || (!mIsOnline
	                        && mCallback.getMusicModel(list[0]).mIsDownload))){
	                    if (actionbar.getMenu().findItem(23) == null) {
	                        mResetActionMenuFlag =true;
	                        menu.add(0, 23, 2, R.string.share)
	                                .setIcon(R.drawable.bottommenu_share)
	                                .setShowAsAction(
	                                        MenuItem.SHOW_AS_ACTION_IF_ROOM
	                                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	                    }
					}else {
					    BeanLog.v(TAG, "share "+mCallback.getMusicModel(list[0]).mSongStatus);
					    mResetActionMenuFlag =true;
                        actionbar.getMenu().removeItem(23);
                        if (mHasLocalDownload) {
                            
                            if (actionbar.getMenu().findItem(25) != null) {
                                actionbar.getMenu().removeItem(25);
                                if (menu.findItem(1) == null) {
                                    menu.add(0, 1, 2, R.string.add_to_playlist)
                                            .setIcon(R.drawable.bottommenu_addtoplaylist)
                                            .setShowAsAction(
                                                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                                                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                }
                                
                                if (menu.findItem(DOWNLOAD) == null) {
                                    menu.add(0, DOWNLOAD, 3, R.string.download_whole_song)
                                            .setIcon(R.drawable.bottommenu_download)
                                            .setShowAsAction(
                                                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                                                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                                }
                            }
                            // n = 1 records that the single-selection download layout was chosen,
                            // so the branch below leaves items 1 and DOWNLOAD in place.
                            n = 1;
                        }
					}
				}
                
                // Online single selection hides the direct download item because the more popup
                // offers it. Local lists with downloads and n == 0 collapse to the more item.
                if (mIsOnline) {                                    
                    actionbar.getMenu().removeItem(DOWNLOAD);
                    if (actionbar.getMenu().findItem(25) == null) {
                        mResetActionMenuFlag =true;
                        actionbar.getMenu().add(0, 25, 0, R.string.local_more)
                                .setIcon(R.drawable.bottommenu_more)
                                .setShowAsAction(
                                        MenuItem.SHOW_AS_ACTION_ALWAYS
                                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                } else if (mHasLocalDownload && n == 0) {
                    actionbar.getMenu().removeItem(1);
                    actionbar.getMenu().removeItem(DOWNLOAD);
                    if (actionbar.getMenu().findItem(25) == null) {
                        mResetActionMenuFlag =true;
                        actionbar.getMenu().add(0, 25, 3, R.string.local_more)
                                .setIcon(R.drawable.bottommenu_more)
                                .setShowAsAction(
                                        MenuItem.SHOW_AS_ACTION_ALWAYS
                                                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                } else {
                    showActionbarSingleChooseItem(menu);
                }
			}

			// Re-centers after the item changes. The favorite item's look is then set by the host
			// for the current ids, so it reflects the whole selection.
			setActionbarMenuLayout();
			
			MenuItem favitem = menu.findItem(16);
			if (list != null && list.length > 0 && mCallback != null) {

			    mCallback.setFavoriteButton(favitem,list);
			}
			
		}		
	}
	
	/**
	 * The popup is created once and reused. Its rows come from the online, local-detail or
	 * local-download array, checked in that order; when none of the three flags is set, setItems
	 * is not called here. It is anchored to the view found with id 25, the more item's id.
	 */
	public void showActionbarMorePopup(){
		if (mContext instanceof Activity) {
			if (null == mNubiaMorePopup) {
				mNubiaMorePopup = new NubiaMorePopup(mContext, false);
			}
			if (mIsOnline)
				mNubiaMorePopup.setItems(R.array.menu_onlinemusic_bottommore,
						mMoreListener);
			else if(mIsLocalDetail)
				mNubiaMorePopup.setItems(R.array.menu_localmusic_bottommore,
						mMoreListener);
			else if(mHasLocalDownload)
	            mNubiaMorePopup.setItems(R.array.menu_localmusic_bottommore_hasdownload,
	                          mMoreListener);
			View menuitem = ((Activity) mContext)
					.findViewById(25);
			mNubiaMorePopup.setAnchorView(menuitem);
			mNubiaMorePopup.show();
		}
	}
	
	private NubiaMorePopup mNubiaMorePopup;
	private NubiaMorePopup.OnClickListener mMoreListener = new NubiaMorePopup.OnClickListener() {

        @Override
        public void onClick(int which) {
            if (mIsOnline) {
                if (MAP != null)
                    doMorePopup(MAP[which]);
            } else {
                if (mLocalPopMenuMap != null)
                    doLocalMorePopup(mLocalPopMenuMap[which]);
            }
        }
    };
	
	/**
	 * Runs the mapped action, then finishes the mode if it is still active. The helpers may
	 * already have exited, in which case mActionMode is already false.
	 */
	private void doMorePopup(int id) {
		switch (id) {
		case 23:
			shareFile();
			break;
		case DOWNLOAD:
				download();
				break;
		default:
			break;
		}
		if (mActionMode) {
			exitActionMode();
		}
	}
	
    /**
     * Ids 10 and 14 both open the delete screen through delete(). Id 1 repeats the add-to-playlist
     * flow of the direct click.
     */
    private void doLocalMorePopup(int id) {
        switch (id) {
            case 2:
                setRingtone();
                break;
            case 10:
            case 14:
                delete();
                break;
            case 1:
                mCallback.doUmengCallback("add_to_playlist");
                long[] list = mCallback.getCheckedItemIds();
                if (list == null || list.length == 0) {
                    exitActionMode();
                    return;
                }
                list = mCallback.getAudioIdlist(list);
                Intent intent = new Intent();
                intent.setClass(mContext, AddToPlaylistActivity.class);
                intent.putExtra("audioslist", list);
                mContext.startActivity(intent);
                exitActionMode();
                break;
            case DOWNLOAD:
                download();
                break;
            default:
                BeanLog.d(TAG,"doMorePopup,local,default");
                break;
        }
        if (mActionMode) {
            exitActionMode();
        }
    }
    
    /**
     * Does nothing without mOnlineCallback. Each value is cast to int and used as a position for
     * getNetSongId. One value goes through downloadSong; several are batched, skipping negative
     * network ids, and the batch is started even if every id was skipped.
     */
    private void downloadMultiSongs(long[] songs) {
        if (songs == null || songs.length == 0)
            return;

        if (mOnlineCallback != null) {

            if (songs.length == 1) {
                downloadSong((int) songs[0]);
            } else {

                MusicDownloadManager manager = MusicDownloadManager.getInstance(mContext);
                List<BasicMusicEntry> list = new ArrayList<BasicMusicEntry>();

                for (long songId : songs) {
                    BeanLog.v("debug", "downloadSong, BaseMusiclistFragment");
                    long id = mOnlineCallback.getNetSongId((int) songId);
                    if (id >= 0) {
                        String quality = DownloadUtil.getDownloadQuality(mContext);
                        CommonDownloadListener listener = new CommonDownloadListener(mContext);
                        BasicMusicEntry model = new BasicMusicEntry(id, quality, listener);
                        list.add(model);
                    }
                }

                manager.startDownloadMultiSongs(list);
            }
        }
    }
    
    /**
     * The checked ids are captured as a final local, so the Wi-Fi dialog can start downloads after
     * the mode has exited.
     */
    private void download() {
        final long[] list = mCallback.getCheckedItemIds();
        if (list == null || list.length == 0) {
            exitActionMode();
            return;
        }
        mCallback.doUmengCallback("download_music");
        
        // Network making sure
        final Context app = mContext;
        if (!NetworkHelper.isNetworkConnected(app)) {
            showMessage(R.string.network_is_not_connected);
            exitActionMode();
        } else {
            // An exception from the preference or Wi-Fi check is only printed; the mode still
            // exits and nothing downloads.
            try {
                if (MusicUtils.getBooleanPref(mContext,
                        "only_wifi_download_switch", true)
                        && !NetworkHelper.isWifiConnected(mContext)) {
                    // not on Wi-Fi while Wi-Fi only download is on
                    MusicUtils.createNetworkRemindDialog(mContext,
                            new DialogInterface.OnClickListener() {
                                public final void onClick(
                                        DialogInterface dialog, int which) {
                                    MusicUtils.setBooleanPref(
                                            mContext,
                                            "only_wifi_download_switch",
                                            false);
                                    downloadMultiSongs(list);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    downloadMultiSongs(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            exitActionMode();
        }
    }
    
    /**
     * Uses the first checked song only. A null model returns without finishing the mode.
     */
    private void shareFile() {
        long[] list = mCallback.getCheckedItemIds();
        if (list == null || list.length == 0) {
            exitActionMode();
            return;
        }

        MusicModel model = mCallback.getMusicModel(list[0]);
        if (model == null)
            return;
        mCallback.doUmengCallback("share_music");
        // A local file with audio type 0 is not shared; the mode simply exits.
        if (!model.mIsLocal || model.mAudioType != 0) {

            Intent intent = new Intent();
            intent.setClass(mContext, ShareActivity.class);
            intent.putExtra("type", 1);
            String id = null;

            if (model.mIsLocal) {
                // Local file: song id if known, otherwise the file path
                if (TextUtils.isEmpty(model.mSongId))
                    id = model.mData;
                else
                    id = model.mSongId;
            } else {
                // Online ids prefer the media id unless it is -1. Example: mMediaId 42 sends "42".
                if (model.mMediaId != -1) {
                    id = String.valueOf(model.mMediaId);
                } else {
                    id = model.mSongId;
                }
            }
            intent.putExtra("id", id);
            intent.putExtra("title", model.mTitle);
            intent.putExtra("artist", model.mArtist);
            mContext.startActivity(intent);
        }
        exitActionMode();
    }
	
	/**
	 * Local-detail lists show favorite, add to playlist and add to playing. Other local lists use
	 * order 0 to 3 for remove or delete, favorite, share, and then either add to playlist or more,
	 * depending on mHasLocalDownload.
	 */
	private void showActionbarItems(Menu menu) {	
		if (mIsLocalDetail) {
			showActionbarAddFavoriteItem(menu);
			showActionbarAddPlaylistItem(menu);
			showActionbarAddPlayingItem(menu);
		}else {
			if (!mDelete) {
				menu.add(0, 14, 0, R.string.remove_item)
				.setIcon(R.drawable.bottommenu_delete)
				.setShowAsAction(	
						MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				menu.add(0, 10, 0, R.string.delete_item)
				.setIcon(R.drawable.bottommenu_delete)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			menu.add(0, 16, 1, R.string.addfavorite)
			.setIcon(R.drawable.bottommenu_unfavorite)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, 23, 2, R.string.share)
			.setIcon(R.drawable.bottommenu_share)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            if (!mHasLocalDownload) {
                menu.add(0, 1, 3, R.string.add_to_playlist)
                        .setIcon(R.drawable.bottommenu_addtoplaylist)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_IF_ROOM
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                menu.add(0, 25, 3, R.string.local_more)
                        .setIcon(R.drawable.bottommenu_more)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_ALWAYS
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
		}		
	}
	
	/**
	 * Applies only to local-detail lists. With several checked, more is removed and the remove or
	 * delete item is ensured, whichever mDelete selects.
	 */
	private void showActionbarMultiChooseItem(Menu menu) {
		if (menu == null || !mIsLocalDetail) {
			return;
		}
		menu.removeItem(25);
		if (!mDelete) {
			if (menu.findItem(14) == null) {
			    mResetActionMenuFlag =true;
				menu.add(0, 14, 0, R.string.remove_item)
						.setIcon(R.drawable.bottommenu_delete)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM
										| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		} else {
			if (menu.findItem(10) == null) {
			    mResetActionMenuFlag =true;
				menu.add(0, 10, 0, R.string.delete_item)
						.setIcon(R.drawable.bottommenu_delete)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM
										| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		
	}
	
	/**
	 * Applies only to local-detail lists. With one checked, at most one of delete (10) or remove
	 * (14) is removed and more is ensured instead.
	 */
	private void showActionbarSingleChooseItem(Menu menu) {
		if (menu == null || !mIsLocalDetail) {
			return;
		}
		if (menu.findItem(10) != null) {
			menu.removeItem(10);
		} else if (menu.findItem(14) != null) {
			menu.removeItem(14);
		}
        if (menu.findItem(25) == null) {
            mResetActionMenuFlag =true;
            menu.add(0, 25, 0, R.string.local_more)
                    .setIcon(R.drawable.bottommenu_more)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
	}
	
	private void showActionbarAddFavoriteItem(Menu menu) {
		if (menu != null) {
			menu.add(0, 16, 0, R.string.addfavorite)
			.setIcon(R.drawable.bottommenu_favorite)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
					| MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	private void showActionbarAddPlaylistItem(Menu menu) {
		if (menu != null) {
			if (menu.findItem(1) == null){
				menu.add(0, 1, 0, R.string.add_to_playlist)
				.setIcon(R.drawable.bottommenu_addtoplaylist)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
						| MenuItem.SHOW_AS_ACTION_ALWAYS);
			}		
		}
	}
	
	private void showActionbarAddPlayingItem(Menu menu) {
		if (menu != null) {
			menu.add(0, 26, 0, R.string.add_to_playlist)
			.setIcon(R.drawable.bottommenu_addtoplaying)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
					| MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	/**
	 * Returns silently without finishing the mode when the context, the callback or the selection
	 * is missing. The description combines the delete format with the singlesong quantity string;
	 * for example 3 ids use quantity 3.
	 */
	private void delete() {
		if (null == mContext || null == mCallback) {
			return;
		}
		mCallback.doUmengCallback("delete_music");
		long[] list = mCallback.getCheckedItemIds();
		if (list == null || list.length == 0) {
			return;
		}
		list = mCallback.getAudioIdlist(list);
		if (null == list || 0 == list.length) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(
				"description",
				String.format(
						mContext.getString(R.string.delete_songs_desc_new),
						mContext.getResources().getString(R.string.singlesong,
								list.length)));
		bundle.putLongArray("items", list);
		Intent intent = new Intent();
		intent.setClass(mContext, DeleteItems.class);
		intent.putExtras(bundle);
		((Activity) mContext).startActivityForResult(intent, 10);	
		exitActionMode();
	}
	
	 private void setRingtone() {
	     if (null == mContext || null == mCallback) {
	         BeanLog.e("actionmomanager", "delete(),null==mContext || null==mCallback");
	         return;
	     }
	     mCallback.doUmengCallback("set_ringtone");
	     long[] list = mCallback.getCheckedItemIds();
	     if (list == null || list.length == 0) {
	         return;
	     }
	     list = mCallback.getAudioIdlist(list);
	     
	     if (null == list || 0 == list.length) {
	         return;
	     }
	     // Only the first selected song becomes the ringtone. Its path is needed for the DRM
	     // check.
	     mMusicId = list[0];
	     mMusicPath = getMusicPath(mMusicId);
	     if (mMusicPath == null) {
	         ToastUtil.showMessage(mContext.getApplicationContext(), R.string.no_musicfile);
	         exitActionMode();
	         return;
	     }
	     // Dual-SIM phones get a card chooser whose listener applies the choice later. Other
	     // phones use card 2 when its state flag is set, otherwise card 1.
	     if (MusicUtils.isDoubleSim(mContext)) {
	         String[] ringtones = new String[] {
	                 mContext.getString(R.string.card_one),
	                 mContext.getString(R.string.card_two)
	         };
	         MusicUtils.createDialogForRingtone(mContext, ringtones, true,
	                 mContext.getString(R.string.ringtone_menu_short), setRingListener);
	     } else {
	         boolean card2State = MusicUtils.getCard2State();
	         // card 2 when its state is set, otherwise card 1
	         int type = card2State ? 2 : 1;
	         setRingtoneForCard(type);
	     }
	     // Exits immediately, even while the card dialog is still open.
	     exitActionMode();
	 }
	
	/**
	 * Searches the decor view's first child for a container whose class name is the internal
	 * ActionBarContainer, then for a visible ActionMenuView inside it. The search continues
	 * without breaking, so the last match wins. Long-click listeners are removed from its item
	 * views. If nothing matches, no layout is applied.
	 */
	private void setActionbarMenuLayout(){
		if (mContext instanceof Activity) {
			if (null == mActionMenuView||mResetActionMenuFlag) {
				int count, subcount;
				View view = ((Activity) mContext).getWindow().getDecorView();
				ViewGroup decorViewGroup = (ViewGroup) view;
				ViewGroup menuView = (ViewGroup) decorViewGroup.getChildAt(0);
				count = menuView.getChildCount();
				for (int i = 0; i < count; i++) {
					view = menuView.getChildAt(i);
					if (view.getClass().getName()
							.compareTo("com.android.internal.widget.ActionBarContainer") == 0) {
						ViewGroup actionBarMenuView = (ViewGroup) view;
						subcount = actionBarMenuView.getChildCount();
						for (int j = 0; j < subcount; j++) {
							ViewGroup actionBarButton = (ViewGroup) actionBarMenuView
									.getChildAt(j);
							if (actionBarButton.getClass().getName()
									.compareTo("android.widget.ActionMenuView") == 0&&
									actionBarButton.getVisibility()==View.VISIBLE) {								
								mActionMenuView = actionBarButton;
								mResetActionMenuFlag =false;
	                            int countitem=mActionMenuView.getChildCount();
	                            for (int k = 0; k < countitem; k++) {
	                                View item=mActionMenuView.getChildAt(k);
	                                if (item.getClass().getName()
	                                        .compareTo("com.android.internal.view.menu.ActionMenuItemView") == 0) {
	                                    item.setOnLongClickListener(null);
	                                }
	                            }
							}	
						}
					}
				}	
			}
			// Runs on every call, found or cached: the menu view is wrapped to its content and
			// centered in its frame.
			if (mActionMenuView != null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
				mActionMenuView.setLayoutParams(params);
			}
		}		
	}
	
	/**
	 * Synchronous refresh against the current mode. The host calls it after changing the checked
	 * items.
	 */
	public void updateSelectedNum(){
		processItemStateChanged(mMode);
	}
	
	private void selectAllorNone(){
		
		mCallback.selectAllorNone();
	}
	
	private ActionModeCallback mActionModeCallback;
	
	/**
	 * A new callback wraps the listener each time. Only Activity contexts start a mode. The
	 * framework calls onCreateActionMode during startActionMode, so the label and select-all views
	 * exist before the immediate refresh.
	 */
	public void startActionMode() {
		mActionModeCallback = new ActionModeCallback(mActionModeListener);
		if(mContext!=null && (mContext instanceof Activity))
		{
			mMode =  ((Activity) mContext).startActionMode(mActionModeCallback);	
			updateSelectedNum();
		}
	}
	
	/**
	 * Enables every item. Used whenever at least one row is checked, before per-count items are
	 * adjusted.
	 */
	private void enableActionbarMenu(Menu menu) {
	    if (menu == null) {
	        return;
	    }
	    
	    MenuItem item; 
	    for (int i=0; i<menu.size(); i++) {
	        item = menu.getItem(i);
	        if (!item.isEnabled()) {
	            item.setEnabled(true); 
	        } 
	    }
	}
	
	/**
	 * Disables every item. Used when the checked count drops to zero.
	 */
	private void disableActionbarMenu(Menu menu) {
	    if (menu == null) {
	        return;
	    }
	    
	    MenuItem item; 
	    for (int i=0; i<menu.size(); i++) {
	        item = menu.getItem(i);
	        if (item.isEnabled()) {
	            item.setEnabled(false); 
	        } 
	    }
	}
	
}
