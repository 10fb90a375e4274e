/*
 * Runs a music scan and imports what it finds. The scan service is bound first. A requested scan
 * starts either right away, if the service is already connected, or from onServiceConnected.
 * Starting a scan reads the selected folders, shows the progress dialog and, after a delay, hands
 * the paths to the service. When ManagerHandler gets message 4, it dismisses the progress and,
 * unless the user skipped, runs ScanResultTask. That task bulk inserts the found songs and toasts
 * the count. mIsNeedScan and mHasScanned pass a pending request from startMusicScan to the
 * connection callback.
 */
package cn.dradaria.music.scan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DatabaseUnit;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicScanManager {
	private static final String TAG = "MusicScanManager";
	/**
	 * Posted to ManagerHandler when an auto-scan manager connects; the handler also treats what ==
	 * 4 as scan finished.
	 */
	private static final int MSG_AUTO_SCAN_MUSIC = 0x10;
	
	private Context mContext = null;
	private MusicScanService.ServiceToken mServiceToken;
	/**
	 * Set true as soon as a bind is requested, before the connection callback arrives, so it does
	 * not prove mMusicScanService is usable.
	 */
	private boolean mHasServiceBind = false;
	private IMusicScanService mMusicScanService; 
	private ScanResultTask mScanResultTask = null;
	/**
	 * A pending request is mIsNeedScan true with mHasScanned false; scanLocalMusic flips both only
	 * once the service is connected, and a failed start restores them.
	 */
	private boolean mIsNeedScan = false;
	private boolean mHasScanned = false;
	private Handler mHandler;
	/**
	 * Kept so onServiceConnected can start a pending scan with the delay the caller asked for.
	 */
	private int mScanDelayTime = 0;
	private boolean mAutoScan = false;
	
	/**
	 * The context must be an Activity, because bindMusicScanService casts it.
	 */
	public MusicScanManager(Context context) {
		mContext = context;
		bindMusicScanService();
		mHandler = new ManagerHandler(this, context);

	}

	/**
	 * With autoScan, every connection posts MSG_AUTO_SCAN_MUSIC, which scans with zero delay
	 * whatever the request flags say.
	 */
	public MusicScanManager(Context context, boolean autoScan) {
		mContext = context;
		mHandler = new ManagerHandler(this, context);
		mAutoScan = autoScan;
		bindMusicScanService();
	}
	
	/**
	 * If the service is not connected yet, scanLocalMusic does nothing and the flags stay pending,
	 * so onServiceConnected later starts the scan with delayTime.
	 */
	public void startMusicScan(int delayTime) {
		mIsNeedScan = true;
		mHasScanned = false;
		mScanDelayTime = delayTime;
		
		if (!mHasServiceBind) {
			bindMusicScanService();
		}

		if (mIsNeedScan && !mHasScanned) {
			scanLocalMusic(delayTime);
		}
	}
	
	/**
	 * Cancels any import, unbinds and resets the static progress state; found-folder data is
	 * cleared elsewhere, when the import ends or a scan starts.
	 */
	public void clearMusicScan() {
		if (mScanResultTask != null) {
			mScanResultTask.cancel(true);
		}

		unbindMusicScanService();
		
		MusicScanProgress.clear();
	}
	
	private void bindMusicScanService() {
		BeanLog.d(TAG, "bindMusicScanService() +++");
		
		mHasServiceBind = true;
	    mServiceToken = MusicScanService.bindToService((Activity)mContext, mScanServiceConnection);
	}
	
	private void unbindMusicScanService() {
		BeanLog.d(TAG, "unbindMusicScanService() +++");

		mHasServiceBind = false;
		MusicScanService.unbindFromService(mServiceToken);
	}
	
	private ServiceConnection mScanServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			BeanLog.d(TAG, "onServiceDisconnected() ComponentName=" + name);
			mHasServiceBind = false;
			mMusicScanService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BeanLog.d(TAG, "onServiceConnected() ComponentName=" + name);
			mHasServiceBind = true;
			mMusicScanService = (IMusicScanService.Stub.asInterface(service));
			// The auto path returns early, so a pending manual request is not also started here.
			if (mAutoScan) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_AUTO_SCAN_MUSIC;
				mHandler.sendMessage(msg);
				return;
			}
			
			if (mIsNeedScan && !mHasScanned) {
				scanLocalMusic(mScanDelayTime);
			}
		}
	};
	
	/**
	 * Cancels any running import first, so only the newest task runs and shows a toast.
	 */
	private void handleScanResoult() {
		if (mScanResultTask != null) {
			mScanResultTask.cancel(true);
			mScanResultTask = null;
		}
		
		mScanResultTask = new ScanResultTask(this, mContext);
		mScanResultTask.execute();
	}
	
	/**
	 * Runs on the ScanResultTask worker thread. It gathers songs from each found folder flagged
	 * checked or selected, bulk inserts them, then removes tracks that no longer exist. Returns
	 * the song count: folders with 3 and 5 songs give 8. If either static collection is null,
	 * nothing is written and it returns 0.
	 */
	private int getScannedMusicUsePath() {
		int songCnt = 0;
		ArrayList<MediaInfo> mediaList = null;
		HashMap<String, ArrayList<MediaInfo> > musicList = null;
		ArrayList<MusicScanFoundFolder.AudioFolder> folderList = null;
		
		musicList = MusicScanFoundFolder.getFoundMusicHashmap();
		folderList = MusicScanFoundFolder.getFoundMusicFolder();
		
		if ((null != musicList) && (null != folderList)) {
			ArrayList<MediaInfo> allMusic = new ArrayList<MediaInfo>();
			
			for (int i = 0; i < folderList.size(); i++) {
				MusicScanFoundFolder.AudioFolder item = folderList.get(i);
				
				if (1 == item.mFolderIsChecked || 1 == item.mFolderIsSelected) {
					if (musicList.containsKey(item.mFolderPath)) {
						mediaList = musicList.get(item.mFolderPath);
						
						if (null != mediaList) {
							allMusic.addAll(mediaList);
							songCnt += mediaList.size();
						}
					}
				}
			}

			// The array keeps folder order; with no matching songs it is empty and bulkInsert is
			// still called.
			ContentValues[] values = new ContentValues[allMusic.size()];
			for (int i = 0; i < allMusic.size(); i++) {
				MediaInfo info = (MediaInfo) allMusic.get(i);
				values[i] = info.convertToContentValues();
			}
			mContext.getContentResolver().bulkInsert(Uri.parse("content://nubia.music.preset/musicInfos"),
					values);
			
			MusicUtils.deleteUnExistTracks(mContext);
			BeanLog.d(TAG, "getScannedMusicUsePath() songCnt:" + songCnt);
		} else {
			BeanLog.d(TAG, "getScannedMusicUsePath, not found any song");
		}
		
		return songCnt;
	}
	
	/**
	 * Returns, in _id order, the selected folder paths that still exist on disk, and deletes the
	 * rows whose folder has gone. Returns null, not an empty list, when the cursor is null or has
	 * no rows.
	 */
	private ArrayList<String> getSelectedFolder() {
		ArrayList<String> selectFolderList = null;
		Cursor cursor = mContext.getContentResolver().query(DatabaseUnit.BLACKWHITE_URI, new String[] {
				"folder_path"
		}, "folder_is_selected = 1", null, "_id");
		
		if ((null != cursor) && cursor.moveToFirst()) {
			selectFolderList = new ArrayList<String>();
			
			do {
				String selectPath = new String();

				selectPath = cursor
						.getString(cursor.getColumnIndexOrThrow("folder_path"));
				
				BeanLog.d(TAG, "getSelectedFolder, selected path:" + selectPath);
				
				File selectFolder = new File(selectPath);

				if (selectFolder.exists()) {
					selectFolderList.add(selectPath);
				} else {
					String where = "folder_path = ?";
					mContext.getContentResolver().delete(DatabaseUnit.BLACKWHITE_URI, where,
							new String[] { selectPath });
				}
			} while (cursor.moveToNext());
		}
		
		if (null != cursor) {
			cursor.close();
			cursor = null;
		}
		
		return selectFolderList;
	}
	
	/**
	 * Holds only weak references, so a pending task does not keep the manager or the Activity
	 * alive.
	 */
	private static class ScanResultTask extends AsyncTask<Object, Object, Object> {
		private WeakReference<MusicScanManager> managerRef;
		private WeakReference<Context> contextRef;
		
		public ScanResultTask(MusicScanManager manager, Context context) {
			managerRef = new WeakReference<MusicScanManager>(manager);
			contextRef = new WeakReference<Context>(context);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			MusicScanManager scanManager = managerRef.get();
			Context context = contextRef.get();
			Integer songCnt = null;

			if (scanManager != null && context != null) {
				songCnt = scanManager.getScannedMusicUsePath();
			}
			
			return songCnt;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Context context = contextRef.get();

			// A null result means the manager or context was collected before the work ran, so no
			// toast is shown.
			if (context != null && result != null) {
				Integer songCnt = (Integer) result;
				String alreadyAdd = context.getResources().getString(
						R.string.already_add);
				String addSongCount = context.getResources().getString(
						R.string.add_song_count);
				ToastUtil.showMessage(context.getApplicationContext(),
						alreadyAdd
                        + songCnt + addSongCount);

			}

			// Runs whether or not a toast was shown, dropping the found-folder data once it has
			// been imported.
			MusicScanFoundFolder.clear();
		}
	}
	/**
	 * Synchronized because it is reached from startMusicScan, the connection callback and the
	 * handler. folderLists stays empty when no folder is selected.
	 */
	private synchronized void scanLocalMusic(int delayTime) {
		BeanLog.d(TAG, "scanLocalMusic");
		final ArrayList<String> folderLists = new ArrayList<String>(); //path list to scan
		if (null != getSelectedFolder()) {
			folderLists.addAll(getSelectedFolder());
		}

		// Without a connected service nothing starts and the request flags stay pending for
		// onServiceConnected to retry.
		if (null != mMusicScanService) {
			mIsNeedScan = false;
			mHasScanned = true;
			
			// Clearing first drops any earlier dialog, so initScanProgress builds a fresh one.
			MusicScanProgress.clear();
			MusicScanProgress.initScanProgress(mContext, mMusicScanService);
			MusicScanProgress.showScanProgress(mContext);
			
		    // The Handler uses the calling thread's looper; the start runs delayTime ms later,
		    // while the dialog is already showing.
		    new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
		        	//execute the task
		    		try {
		    			MusicScanFoundFolder.clear();
		    			// The UI handler must be set before startScan so the finish message
		    			// reaches ManagerHandler.
		    			MusicScanService.setUiHandler(mHandler);
		    			mMusicScanService.setScanPathList(folderLists);
		    			mMusicScanService.startScan();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			MusicScanProgress.dismissScanProgress();
		    			mIsNeedScan = true;
		    			mHasScanned = false;
		    		}
		        }
		    }, delayTime);
		}

	}
	
	private static class ManagerHandler extends Handler {
		private WeakReference<MusicScanManager> managerRef;
		private WeakReference<Context> contextRef;

		public ManagerHandler(MusicScanManager manager, Context context) {
			managerRef = new WeakReference<MusicScanManager>(manager);
			contextRef = new WeakReference<Context>(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MusicScanManager scanManager = managerRef.get();
			Context context = contextRef.get();

			if (scanManager != null && context != null) {
				switch (msg.what) {
					// If the user pressed skip, the progress is dismissed but the found songs are
					// not imported.
					case 4: // scan finished
						MusicScanProgress.dismissScanProgress();
						
						if (!MusicScanProgress.isSkipScan()) {
							scanManager.handleScanResoult();		
						}
						break;
						
					case MSG_AUTO_SCAN_MUSIC:
						BeanLog.d(TAG, "handleMessage(),MSG_AUTO_SCAN_MUSIC");
						scanManager.scanLocalMusic(0);
						break;

				default:
					break;
				}
			}
		}
	}

}
