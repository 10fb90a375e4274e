/*
 * Schedules music downloads onto a thread pool, keeps their in-memory state in a key-indexed cache
 * and an ordered pending queue, and mirrors each state change into the download database and one
 * ongoing notification. The constructor starts two background threads: one trims the database and
 * clears leftover temp files, the other loads every stored row into the cache and requeues rows at
 * status 190 or 192. Operations such as start-now, pause, resume and cancel change an entry's
 * status, stop its task and then call scheduleDownloads. Each scheduleDownloads call moves at most
 * one queued entry into the pool while fewer than maxThreads are running. Tasks report back
 * through the handler, whose branches for codes 104 and 107 release a slot and schedule the next
 * entry. A finished media scan deletes the matching database row.
 */
package cn.dradaria.music.adapter.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.dradaria.music.DownloadManagerActivity;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.externalutils.FileUtil;
import cn.dradaria.music.externalutils.MediaScanner;
import cn.dradaria.music.externalutils.MinPriorityThreadPool;
import cn.dradaria.music.externalutils.PreferencesHelper;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadThreadManager implements MediaScanner.MediaScannerListener {
	private static final String TAG = DownloadThreadManager.class
			.getSimpleName();
	private Context context;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Entries waiting for a pool slot: enqueue adds at the tail, enqueueFirst at the head, and
	 * scheduleDownloads polls from the head.
	 */
	private MusicLinkedBlockingQueue<MusicDownloadEntry> pendingQueue;
	/**
	 * Every known entry, keyed by buildKey; synchronized because the build thread fills it while
	 * other callers read it.
	 */
	private Map<String, MusicDownloadEntry> entryCache;
	/**
	 * Work queue of the executor; it has no capacity limit, so tasks beyond the running threads
	 * wait here instead of being rejected.
	 */
	private LinkedBlockingQueue<Runnable> taskQueue;
	/**
	 * Once cancelNotification sets this, updateNotification only cancels the notification; nothing
	 * in this class resets it.
	 */
	private boolean notificationCancelled;
	private DownloadController downloadRecords;
	private ThreadPoolExecutor executor;
	/**
	 * Number of entries holding a task; incremented in scheduleDownloads, decremented in
	 * stopThread and clamped at zero.
	 */
	private AtomicInteger runningCount;
	/**
	 * Cap compared with runningCount before each scheduling step; setMaxThreads also resizes the
	 * pool to it.
	 */
	private int maxThreads;
	/**
	 * Compared in BuildListThread.run so that only the instance stored here may load the list.
	 */
	BuildListThread buildListThread;
	ClearTempFilesThread clearTempThread;
	/**
	 * Size in megabytes of currentEntry, cached so updateNotification recomputes it only while
	 * currentEntry differs from previousEntry.
	 */
	private float totalMegabytes;
	/**
	 * The entry most recently started by scheduleDownloads; its bytes drive the notification
	 * progress.
	 */
	private MusicDownloadEntry currentEntry;
	private MusicDownloadEntry previousEntry;
	private Map<String, MusicDownloadEntry> allEntries;

	/**
	 * Takes messages from tasks given this handler and from onScanCompleted: what is the code,
	 * arg1 an id, arg2 a status, obj the entry.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			int downloadId = msg.arg1;
			int status = msg.arg2;
			MusicDownloadEntry downloadInfo;
			try {
				// An obj of the wrong type is logged and leaves downloadInfo null.
				downloadInfo = (MusicDownloadEntry) msg.obj;
			} catch (ClassCastException e) {
				e.printStackTrace();
				BeanLog.e(TAG, "ClassCastException DownloadInfo : "
						+ e.getMessage());
				downloadInfo = null;
			}
			switch (msg.what) {
			case 101:
				BeanLog.d(TAG, "++ handle DOWNLOAD_MESSAGE_DATA_CHANGED,");
				break;
			case 103:
				BeanLog.d(TAG,
						"++ handle DOWNLOAD_MESSAGE_PROGRESS_CHANGED,downloadId:"
								+ downloadId);
				// With no controller there is nothing to notify, so this returns and also skips
				// the notification refresh below.
				if (downloadRecords == null) {
					return;
				}
				downloadRecords.notifyProgressChanged(downloadInfo);
				break;
			case 104: {
				BeanLog.d(TAG, " handle DOWNLOAD_MESSAGE_PROGRESS_FINISH id : "
						+ downloadInfo.mMusicId + "mData=" + downloadInfo.mData);
				// The slot is released before startDownloads so the next queued entry can take it.
				stopThread(downloadInfo);
				if (downloadRecords != null) {
					ContentValues values = new ContentValues();
					// Both byte counts get the total so the stored row shows full progress.
					values.put("current_bytes",
							Long.valueOf(downloadInfo.mTotalBytes));
					values.put("total_bytes",
							Long.valueOf(downloadInfo.mTotalBytes));
					values.put("_data", downloadInfo.mData);
					values.put("postfix", downloadInfo.mPostFix);
					values.put("status", Integer.valueOf(200));
					// The row is matched on song id and bitrate, the same pair used for the cache
					// key.
					DownloadController.updateEntryAsync(values, "song_id = "
							+ downloadInfo.mMusicId + " AND bitrate = "
							+ downloadInfo.bitrate);
					downloadRecords.notifyStatusChanged(downloadInfo,
							downloadInfo.getDownloadStatus());
					downloadRecords.notifyProgressChanged(downloadInfo);
				}
				// Returns rather than breaks because startDownloads already refreshes the
				// notification.
				startDownloads();
				return;
			}
			case 107: {
				// Keeps the bytes downloaded so far and the status from arg2, unlike the 492/498
				// branch, which stores zero bytes.
				stopThread(downloadInfo);
				ContentValues values = new ContentValues();
				values.put("status", Integer.valueOf(status));
				values.put("current_bytes",
						Long.valueOf(downloadInfo.mCurrentBytes));
				values.put("total_bytes", Long.valueOf(downloadInfo.mTotalBytes));
				values.put("_data", downloadInfo.mData);
				values.put("postfix", downloadInfo.mPostFix);
				DownloadController.updateEntryAsync(values, "song_id = "
						+ downloadInfo.mMusicId + " AND bitrate = "
						+ downloadInfo.bitrate);
				if (downloadRecords != null) {
					downloadRecords.notifyStatusChanged(downloadInfo, status);
				}
				startDownloads();
				return;
			}
			// These two codes reset the stored progress to zero, delete the partial temp file and,
			// unlike 104 and 107, do not schedule another download.
			case 492:
			case 498: {
				stopThread(downloadInfo);
				ContentValues values = new ContentValues();
				values.put("status", Integer.valueOf(status));
				values.put("current_bytes", Integer.valueOf(0));
				values.put("total_bytes", Long.valueOf(downloadInfo.mTotalBytes));
				values.put("_data", downloadInfo.mData);
				values.put("postfix", downloadInfo.mPostFix);
				DownloadController.updateEntryAsync(values, "song_id = "
						+ downloadInfo.mMusicId + " AND bitrate = "
						+ downloadInfo.bitrate);
				// The temp file is named as DownloadTask names it.
				String tempDir = TextUtil.isEmpty(downloadInfo.mSavePath) ? DownloadPaths.downloadPath
						: downloadInfo.mSavePath;
				String tempName = TextUtil.isEmpty(downloadInfo.mSaveName) ? downloadInfo.mFileName
						: downloadInfo.mSaveName;
				// The directory falls back to the default download path only; unlike
				// deleteDownloadFile, the preference directory is not consulted. The delete result
				// is ignored.
				new File(tempDir + File.separator + tempName + ".temp").delete();
				if (downloadRecords != null) {
					downloadRecords.notifyStatusChanged(downloadInfo, status);
				}
				break;
			}
			default:
				return;
			}
			// Reached by 101, by 103 when a controller exists, and by 492/498; the other codes
			// have already returned.
			updateNotification();
		}
	};

	@Override
	public void onScanCompleted(String path, Uri uri) {
		BeanLog.d(TAG, "+++onScanCompleted,uri:" + uri);
		MusicDownloadEntry downloadInfo = null;
		if (allEntries != null && allEntries.size() > 0) {
			for (MusicDownloadEntry info : allEntries.values()) {
				String data = info.mData;
				if (data != null && data.equals(path)) {
					downloadInfo = info;
					break;
				}
			}
		}

		if (downloadInfo == null) {
			BeanLog.d(TAG, "+++ downloadInfo == null onScanCompleted ");
		} else {
			if (downloadInfo != null) {
				String selection = "url_md" + " = "
						+ "\"" + downloadInfo.mUrlDigest + "\"";
				int count = MusicDBHelper.getInstance(context,
						"nubiaMp3DB.db",
						2).delete(
						MusicDBConfig.DownloadItemColumns.getContentUri(), selection, null);
				// The change message is sent only when a row was actually deleted.
				if (count > 0) {
					if (handler != null) {
						Message msg = handler
								.obtainMessage(101);
						msg.arg1 = downloadInfo.mId;
						handler.removeMessages(101);
						handler.sendMessage(msg);
					}
				}
			}

			BeanLog.d(TAG, "downloadInfo.isExist>> "
					+ downloadInfo.isExist);
		}
	}

	/**
	 * if pending list is not empty, then try to enqueue them
	 */
	private int scheduleDownloads(boolean notification) {
		// Returns 190 when nothing started (pool full or queue empty) and 192 when one entry was
		// handed to the pool.
		int result = 190;
		// Holds the same lock that BuildListThread keeps while loading, so scheduling from other
		// threads waits until the list is built.
		synchronized (context) {
			BeanLog.d(TAG, "in chooseToStart,running thread:" + runningCount
					+ " mMaxSize = " + maxThreads);
			// With maxThreads 5 and runningCount 5, the call only refreshes the notification.
			if (runningCount.get() >= maxThreads) {
				if (notification)
					updateNotification();
				return result;
			}

			if (0 == pendingQueue.size()) {
				if (notification)
					updateNotification();
				return result;
			}

			MusicDownloadEntry downloadInfo = pendingQueue.poll();
			BeanLog.d(TAG, "pendingInfo = " + downloadInfo);
			BeanLog.d(TAG, "in startDownload mRunningThread = "
					+ runningCount + " mPendingList.size =  "
					+ pendingQueue.size());
			// Shifting current into previous makes updateNotification recompute the total size for
			// the newly started entry.
			previousEntry = currentEntry;
			currentEntry = downloadInfo;
			// Memory and database are set to 192 before submit, so the row reads as running even
			// before the task executes.
			downloadInfo.mDownloadStatus = 192;
			downloadInfo.mUserAction = 0;
			DownloadController.updateStatus(downloadInfo.mMusicId,
					downloadInfo.bitrate, 192);
			// Counted before submit; stopThread gives the slot back when the task is cancelled or
			// reports an end.
			runningCount.incrementAndGet();
			// The task is kept on the entry so stopThread can cancel it later.
			DownloadTask downloader = downloadInfo.mDownloadThread = new DownloadTask(
					context, downloadInfo, handler);
			downloadInfo.mHasActiveThread = true;

			executor.submit(downloader);
			if (notification)
				updateNotification();
			return 192;
		}
	}

	protected final int startDownloads() {
		return scheduleDownloads(true);
	}

	protected final boolean pauseDownload(long musicId, String bitrate,
			boolean notification) {
		MusicDownloadEntry downloadInfo = getDownloadEntry(musicId, bitrate);
		if (downloadInfo == null) {
			BeanLog.d(TAG, "the music(id=" + musicId
					+ ")  hasn't been download yet, so you can't do the pause operation");
			downloadRecords.notifyStatusChanged(downloadInfo,
					189);
			return false;
		}

		// Only a queued (190) or running (192) entry can be paused; a queued one leaves the queue,
		// then the entry becomes 193 with user action 1 and its task is cancelled.
		int downloadStatus = downloadInfo.getDownloadStatus();
		BeanLog.d(TAG, "in pause status = " + downloadStatus);

		if ((downloadStatus != 192)
				&& (downloadStatus != 190)) {
			BeanLog.d(TAG, "the invalidate status of the  music(id="
					+ musicId + ")");
			return false;
		}
		if (downloadStatus == 190)
			removeFromQueue(downloadInfo);

		downloadInfo.mUserAction = 1;
		downloadInfo.mDownloadStatus = 193;

		stopThread(downloadInfo);

		// The notification flag also decides whether the freed slot is refilled right away.
		if (notification)
			scheduleDownloads(true);
		return true;
	}

	/**
	 * Clears the active flag; only an entry that still holds a task gives back a slot, so a second
	 * call on the same entry does not decrement again.
	 */
	private void stopThread(MusicDownloadEntry downloadInfo) {
		downloadInfo.mHasActiveThread = false;
		if (downloadInfo.mDownloadThread != null) {
			downloadInfo.mDownloadThread.cancel();
			downloadInfo.mDownloadThread = null;
			runningCount.decrementAndGet();
			// The clamp keeps the count at zero or above if more slots are released than were
			// taken.
			if (runningCount.get() < 0) {
				runningCount.set(0);
			}
		}

	}

	/**
	 * start a waiting download at once, moving one running download back to
	 * the pending queue
	 */
	protected final boolean startDownloadNow(long musicId, String bitrate) {
		MusicDownloadEntry downloadInfo = getDownloadEntry(musicId, bitrate);
		if (downloadInfo == null) {
			BeanLog.d(TAG, "the entry(id=" + musicId
					+ ") for resumeDownload is null");
			downloadRecords.notifyStatusChanged(downloadInfo,
					189);
			return false;
		}
		// Only a queued entry (190) can be promoted.
		if (downloadInfo.getDownloadStatus() != 190) {
			return false;
		}
		ArrayList<MusicDownloadEntry> entries = new ArrayList<MusicDownloadEntry>(
				entryCache.values());
		// The first entry found at 192, in map order, is demoted to 190 and its task stopped. Its
		// row is updated only if it still reads 192, and it goes to the queue tail. The loop stops
		// after one, so exactly one slot is freed.
		for (int i = 0; i < entries.size(); i++) {
			MusicDownloadEntry runningEntry = entries.get(i);
			if (runningEntry.getDownloadStatus() != 192) {
				continue;
			}
			runningEntry.mUserAction = 0;
			runningEntry.mDownloadStatus = 190;
			stopThread(runningEntry);
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(190));
			values.put("current_bytes", Long.valueOf(runningEntry.mCurrentBytes));
			DownloadController.updateEntryAsync(values, "song_id = "
					+ runningEntry.getMusicId() + " AND bitrate = "
					+ runningEntry.getBitrate() + " AND status = 192");
			downloadRecords.notifyQueued(Long.valueOf(
					runningEntry.getMusicId()).longValue());
			enqueue(runningEntry);
			break;
		}
		// Removing first lets enqueueFirst's duplicate check pass, placing the entry at the head
		// so the scheduleDownloads call below picks it.
		removeFromQueue(downloadInfo);
		enqueueFirst(downloadInfo);
		scheduleDownloads(true);
		return true;
	}

	/**
	 * resume already paused or failed download
	 */
	protected final int resumeDownload(long music_id, String bitrate,
			boolean notification) {
		MusicDownloadEntry downloadInfo = getDownloadEntry(music_id, bitrate);
		if (downloadInfo == null) {
			BeanLog.d(TAG, "the entry(id=" + music_id
					+ ") for resumeDownload is null");
			downloadRecords.notifyStatusChanged(downloadInfo,
					189);
			return 0;
		}
		int downloadStatus = downloadInfo.getDownloadStatus();
		BeanLog.d(TAG, "in resume status = " + downloadStatus);
		// Queued, running and 200/201 entries are refused with a 211 notification and result 0.
		// Any other status is reset to 190, its task stopped, and the entry is appended and
		// scheduled; the result is then scheduleDownloads' 190 or 192.
		if (downloadStatus == 190
				|| downloadStatus == 192
				|| downloadStatus == 200
				|| downloadStatus == 201) {
			BeanLog.d(TAG, "the invalidate status of the  music(id="
					+ music_id + ")");
			downloadRecords.notifyStatusChanged(downloadInfo,
					211);
			return 0;
		}

		downloadInfo.mUserAction = 0;
		downloadInfo.mDownloadStatus = 190;
		stopThread(downloadInfo);
		enqueue(downloadInfo);
		return scheduleDownloads(notification);
	}

	protected final int resumeDownload(long music_id, String bitrate) {
		return resumeDownload(music_id, bitrate, true);
	}

	protected final void cancelDownload(long musicId, String bitrate) {
		MusicDownloadEntry downloadInfo = getDownloadEntry(musicId, bitrate);
		// Nothing is scheduled when no entry is found for the pair.
		if (downloadInfo != null) {
			deleteDownloadFile(downloadInfo, musicId, bitrate);

			scheduleDownloads(true);
		}

	}

	private void deleteDownloadFile(MusicDownloadEntry downloadInfo,
			long musicId, String bitrate) {
		// Marks the entry 490 with user action 4, stops its task and drops it from cache and
		// queue; the database row is not changed here.
		if (downloadInfo != null) {
			downloadInfo.mDownloadStatus = 490;
			downloadInfo.mUserAction = 4;

			stopThread(downloadInfo);

			String killKey = buildKey(musicId, bitrate);

			entryCache.remove(killKey);
			removeFromQueue(downloadInfo);
			String fileNameInTemp = downloadInfo.mFileName;
			String path = downloadInfo.mSavePath;
			String fileName = downloadInfo.mSaveName;

			// The directory is the save path, else the preference directory, else the default
			// path; the name is the save name, else the file name. A save path "d" with save name
			// "s" gives "d/s.temp" on a "/" separator.
			if (TextUtil.isEmpty(path)) {
				BeanLog.d(TAG, "++savepath is null");
				path = PreferencesHelper.getPreferences(context)
						.getDownloadDirectory();
				if (path == null) {
					path = DownloadPaths.downloadPath;
				}
			}
			if (TextUtil.isEmpty(fileName)) {
				fileName = fileNameInTemp;
			}
			StringBuilder builder = new StringBuilder();
			builder.append(path).append(File.separator).append(fileName)
					.append(".temp");
			final String tempFile = builder.toString();
			BeanLog.d(TAG, "+++savePath:" + path + " tempFile = "
					+ tempFile);
			DeleteTempFileJob save = new DeleteTempFileJob(
					DownloadThreadManager.this, tempFile);
			save.setName("delete temp file job ");
			// The deletion runs on the low-priority pool, not on the calling thread.
			MinPriorityThreadPool.submit(save);
		}
	}

	protected final void cancelDownloads(long[] songIds, String[] bitrates) {
		boolean needSchedule = false;
		// songIds[i] pairs with bitrates[i], so bitrates must be at least as long as songIds.
		// Scheduling runs once after the batch, only if some entry was found.
		for (int i = 0, size = songIds.length; i < size; i++) {
			MusicDownloadEntry downloadInfo = getDownloadEntry(songIds[i],
					bitrates[i]);
			if (downloadInfo != null) {
				deleteDownloadFile(downloadInfo, songIds[i], bitrates[i]);
				needSchedule = true;
			}
		}
		if (needSchedule)
			scheduleDownloads(true);
	}

	protected final void cacheEntry(MusicDownloadEntry entry) {
		// Replaces any entry already cached for the same id and bitrate.
		String key = buildKey(entry.mMusicId, entry.bitrate);
		entryCache.put(key, entry);
	}

	private static String buildKey(long musicId, String bitrate) {
		// For id 42 and bitrate "320" this gives "42#320"; a null bitrate gives "42#null".
		return musicId + "#" + bitrate;
	}

	/**
	 * Loads every stored row, oldest added_time first, into the cache while holding the context
	 * lock, so scheduling elsewhere waits until loading ends.
	 */
	private final class BuildListThread extends Thread {

		public BuildListThread() {
			super(TAG);
		}

		public final void run() {
			synchronized (context) {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				BeanLog.d(TAG, "+++buildListThread run begin!!");
				if (buildListThread != this) {
					throw new IllegalStateException(
							"++multiple BuildThreads in DownloadThreadManager");
				}
				// The cache is rebuilt from the database on each run.
				entryCache.clear();
	            Cursor cursor = MusicDBHelper.getInstance(context,
						"nubiaMp3DB.db",
						2).query(MusicDBConfig.DownloadItemColumns.getContentUri(), null,null,null, "added_time"+" ASC");
	            if (cursor == null){
	            	BeanLog.d(TAG, "+++update thread get null cursor!!");
	            } else {
	            	cursor.moveToFirst();
                    boolean isAfterLast = cursor.isAfterLast();
                    BeanLog.d(TAG, "isAfterLast : " + isAfterLast);
                    BeanLog.d(TAG, "cursor.getCount() : " + cursor.getCount());
					while (!isAfterLast) {
						MusicDownloadEntry entry = entryFromCursor(cursor);

						if (entry != null) {
							cacheEntry(entry);
							// Rows at 190 go to the queue tail. Rows still at 192 are reset to
							// 190, placed at the head and started at once; since rows come oldest
							// first, a later row at 192 goes ahead of earlier ones.
							if (190 == entry.mDownloadStatus) {
								enqueue(entry);
							} else if (192 == entry.mDownloadStatus) {
								entry.mDownloadStatus = 190;
								enqueueFirst(entry);
								startDownloads();
							}

						}
						cursor.moveToNext();
                        isAfterLast = cursor.isAfterLast();
					}
					if (cursor != null) {
						cursor.close();
					}

					updateNotification();
					BeanLog.d(TAG, "+++buildListThread run end!!");
				}
			}
		}
	};

	private void removeFromQueue(MusicDownloadEntry downloadInfo) {
		// A null entry is ignored; otherwise the pending flag is cleared even if the entry was not
		// queued.
		if (downloadInfo != null) {
			downloadInfo.isPending = false;
			pendingQueue.remove(downloadInfo);
		}
	}

	protected final void enqueue(MusicDownloadEntry downloadInfo) {
		// The flag is set even when the entry ends up not added. Besides an equal entry, any
		// queued entry with the same music id blocks the add, so one song is never queued at two
		// bitrates.
		downloadInfo.isPending = true;
		// 如果含有相同的项，则不再添加
		if (pendingQueue.contains(downloadInfo)) {
		} else {
			Iterator<MusicDownloadEntry> ri = pendingQueue.iterator();
			while (ri.hasNext()) {
				MusicDownloadEntry entry = ri.next();
				if (entry.mMusicId == downloadInfo.mMusicId)
					return;
			}
			pendingQueue.offer(downloadInfo);
		}
	}

	/*
	 * Overwrite offer an element into head of the queue
	 */
	protected final void enqueueFirst(MusicDownloadEntry downloadInfo) {
		// Same duplicate rules as enqueue, but a new entry goes to the head through the queue's
		// addfirst.
		downloadInfo.isPending = true;
		if (pendingQueue.contains(downloadInfo)) {
		} else {
			Iterator<MusicDownloadEntry> ri = pendingQueue.iterator();
			while (ri.hasNext()) {
				MusicDownloadEntry entry = ri.next();
				if (entry.mMusicId == downloadInfo.mMusicId)
					return;
			}
			pendingQueue.addfirst(downloadInfo);
		}
	}

	private static MusicDownloadEntry entryFromCursor(Cursor cursor) {
		// Reads only the cursor's current row; getColumnIndexOrThrow throws if a listed column is
		// absent, and scanned is true only when its column holds 1.
		if (cursor == null)
			return null;
		int statusColumn = cursor
				.getColumnIndexOrThrow("status");
		MusicDownloadEntry entry = new MusicDownloadEntry(
				cursor.getInt(cursor
						.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("url")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("url_md")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("track_title")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("artist")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("album")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("singer_img")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("lyric_url")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("save_path")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("file_name")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("save_name")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("postfix")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("added_time")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("last_mod")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("visibility")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("control")),
				cursor.getInt(statusColumn),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("total_bytes")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("current_bytes")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("scanned")) == 1,
				cursor.getLong(cursor
                        .getColumnIndexOrThrow("song_id")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("bitrate")));
		// A freshly read entry has no task; _data is not a constructor argument, so it is set
		// here.
		entry.mHasActiveThread = false;
		entry.mData = cursor.getString(cursor
				.getColumnIndexOrThrow("_data"));
		return entry;
	}

	protected final MusicDownloadEntry getDownloadEntry(long musicId,
			String bitrate) {
        String key = buildKey(musicId, bitrate);
        MusicDownloadEntry entry = null;
        BeanLog.d(TAG, "getDownloadEntry=========== musicId=" + musicId + ", bitrate=" + bitrate);
        // With an empty cache, as before BuildListThread fills it, the newest row for this song id
        // and bitrate is read from the database and not cached. Otherwise the result comes only
        // from the cache and is null for a pair it lacks.
        if(entryCache == null || entryCache.size() == 0) {
        	String whereClause = "song_id" + "=? and " + "bitrate" + "=?";

        	String[] whereArgs = {String.valueOf(musicId), bitrate};
        	Cursor cursor = MusicDBHelper.getInstance(context,
					"nubiaMp3DB.db",
					2).query(
							MusicDBConfig.DownloadItemColumns.getContentUri(), null, whereClause,
							whereArgs,
							"added_time" + " DESC");
        	if (cursor != null && cursor.getCount() > 0) {
        		cursor.moveToFirst();
				entry = entryFromCursor(cursor);
        		
        	}
        	if (cursor != null) {
        		cursor.close();
        	}
        } else {
            entry = entryCache.get(key);
        }
		return entry;
	}

	/**
	 * maxSize the max thread can run at the same time, default is 5
	 */
	protected final void setMaxThreads(int maxSize) {
		// Zero or a negative size throws. The new cap applies to the next scheduleDownloads check,
		// and both pool sizes are set to it.
		if (maxSize <= 0)
			throw new IllegalArgumentException(
					"the maxSize must greatter than zero");
		this.maxThreads = maxSize;
		executor.setCorePoolSize(maxThreads);
		executor.setMaximumPoolSize(maxSize);
	}

	protected DownloadThreadManager(Context context) {
		this.pendingQueue = new MusicLinkedBlockingQueue<MusicDownloadEntry>();
		this.entryCache = Collections
				.synchronizedMap(new HashMap<String, MusicDownloadEntry>());

		this.taskQueue = new LinkedBlockingQueue<Runnable>();
		this.notificationCancelled = false;
		// Five core and five maximum threads, matching the default maxThreads, over the unbounded
		// task queue; priority 4 is one below normal.
		this.executor = new ThreadPoolExecutor(5, 5, 0,
				TimeUnit.SECONDS, taskQueue, new ThreadFactory() {
					public final Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						t.setPriority(4);
						return t;
					}
				});
		this.runningCount = new AtomicInteger();
		this.maxThreads = 5;
		this.buildListThread = null;
		this.context = context;

		this.downloadRecords = DownloadController.getInstance(this.context);

		// Temp cleanup and list loading run on their own threads, so the constructor does not wait
		// for the database.
		if (clearTempThread == null) {
			clearTempThread = new ClearTempFilesThread();
			clearTempThread.start();
		}

		synchronized (this) {
			if (this.buildListThread == null) {
				this.buildListThread = new BuildListThread();
				this.buildListThread.start();
			}
		}

		// Reflects the state at construction; the build thread refreshes it again after loading.
		updateNotification();
	}

	private final class ClearTempFilesThread extends Thread {

		public final void run() {
			// The paths returned by trimDatabase are passed to FileUtil.clearFiles together with
			// "temp".
			ArrayList<String> listDel = DownloadController
					.trimDatabase();
			FileUtil.clearFiles(listDel, "temp");
		}
	};

	protected final void cancelNotification() {
		// The flag is set before cancelling so later updateNotification calls keep it hidden; the
		// tag and id match those used in updateNotification.
		notificationCancelled = true;
		notificationManager.cancel(context.getPackageName(), 10);
		notificationBuilder = null;
		BeanLog.v("tag", "canceal download noti");
	}

	/**
	 * Synchronized on the manager, so concurrent handler and scheduling calls do not change the
	 * shared builder at the same time.
	 */
	private synchronized void updateNotification() {
		if (notificationManager == null)
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		// Shown count is running plus queued; 2 running and 3 queued give 5.
		int downloadingnum = runningCount.get() + pendingQueue.size();
		BeanLog.d(TAG, downloadingnum + " doloadingnum " + runningCount.get()
				+ " " + pendingQueue.size());
		// With nothing to show, or after cancelNotification, the notification is removed and the
		// builder dropped, so the next one is built with a fresh timestamp.
		if (downloadingnum == 0 || notificationCancelled) {
			notificationManager.cancel(context.getPackageName(),
					10);
			notificationBuilder = null;
			return;
		} else {
			if (null == notificationBuilder) {
				notificationBuilder = new NotificationCompat.Builder(context);
				notificationBuilder
						.setGroup("Transmitting");
				notificationBuilder
						.setSortKey("10");
				notificationBuilder.setAutoCancel(false);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setOngoing(true);
			}

			String changedTitle = String.format(context.getResources()
					.getString(R.string.dongload_songs_notification),
					downloadingnum);

			float currentNum = 0;
            float totalNum = -1;
			if (currentEntry != null) {
				if (!currentEntry.equals(previousEntry)) {
					// The *100 and /100 cancel out, leaving bytes to megabytes: 5242880 bytes give
					// 5.0.
					totalMegabytes = currentEntry.mTotalBytes * 100.0F / 1024.0F
							/ 1024.0F / 100.0F;
				}
				totalNum = totalMegabytes;
			}

			// Without a positive known size the notification is left as it was and not refreshed.
			if (totalNum <= 0) {
				return;
			}
			currentNum = (currentEntry != null) ? (currentEntry.mCurrentBytes
					* 100.0F / 1024.0F / 1024.0F / 100.0F)
					: -1;
			// Current is capped at total and progress at 100; 2.5 of 5.0 MB gives 50.
			if (totalNum < currentNum) {
				currentNum = totalNum;
			}
			int progress = (int) (100.0F * currentNum / totalNum);
			if (progress > 100) {
				progress = 100;
			}
			String infoStr = context.getResources().getString(
					R.string.update_downloading);
			String textChanged = infoStr + "(" + String.format("%.2f", currentNum)
					+ "/" + String.format("%.2f", totalNum) + "M)";

			notificationBuilder.setContentTitle(changedTitle);
			notificationBuilder.setProgress(100, progress, false);
			notificationBuilder.setContentText(textChanged);
			notificationBuilder.setContentInfo(progress + "%");
			notificationBuilder.setSmallIcon(R.drawable.notification_default);
			Intent intent = new Intent(context,
					DownloadManagerActivity.class);
			// Request code 0 and no flags; tapping the notification opens DownloadManagerActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			notificationBuilder.setContentIntent(pendingIntent);
			// Same tag and id as the cancel calls, so each update replaces the single download
			// notification.
			notificationManager.notify(context.getPackageName(),
					10, notificationBuilder.build());

		}

	}
}
