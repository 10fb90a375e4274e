/*
 * Runs an Android service that downloads an app update, either as a full APK or as a patch merged
 * with the installed APK, then checks its MD5 and installs it. Callers queue a CheckResult and
 * configuration through the static startDownloadOperation methods, which start the service.
 * onStartCommand keeps only the newest queued result and hands its URL to the shared Downloader.
 * Downloader callbacks post messages to mHandler, whose switch updates the notification, merges
 * patches, checks checksums, installs and reports completion. A connectivity receiver pauses or
 * resumes the transfer, and killSelf stops the service and clears the static state shared between
 * starts.
 */
package cn.dradaria.upgrade.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.upgrade.DownloadApkListener;
import cn.dradaria.upgrade.control.http.IRequestListener;
import cn.dradaria.upgrade.control.http.RequestException;
import cn.dradaria.upgrade.control.http.request.RequestManager;
import cn.dradaria.upgrade.control.installer.ApkUtils;
import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.UpdateConfiguration;
import cn.dradaria.upgrade.model.UpdateException;
import cn.dradaria.upgrade.utils.Downloader;
import cn.dradaria.upgrade.utils.MD5Util;
import cn.dradaria.upgrade.utils.ULog;
import cn.dradaria.upgrade.utils.UpdatePathManager;

import com.zupgrade.sdk.util.Bsdiff;

import java.io.File;
import java.util.LinkedList;

public class DownloadService extends Service {

	/**
	 * Message codes handled by mHandler; the Downloader callbacks and the network receiver each
	 * post one of them.
	 */
	private static final int DOWNLOAD_START_MSG = 1;
	private static final int DOWNLOAD_PROGRESS_MSG = 2;
	private static final int DOWNLOAD_ERROR_MSG = 3;
	private static final int DOWNLOAD_WHOLE_COMPLETE_MSG = 4;
	private static final int DOWNLOAD_PATCH_COMPLETE_MSG = 6;
	private static final int MSG_NETWORK_CHANGE = 7;
	private static final int NOTIFICATION_ID = 3;
	private File mFile;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private CheckResult mCheckResult;
	private Context mContext;
	/**
	 * Written from Downloader's progress callback and read in startDownload to redraw a running
	 * download, hence volatile.
	 */
	private volatile int mProgressPercent = 0;
	/**
	 * Static so that startDownloadOperation can fill it before the service instance exists;
	 * entries are compared with equals, so the same result is queued only once.
	 */
	private static LinkedList<CheckResult> mCheckResultQueue = new LinkedList<CheckResult>(); // 待下载的版本，第一个优先下载

	private Drawable mAppIcon;
	/**
	 * Static listener and configuration outlive a single service instance and are reset to null
	 * only in killSelf.
	 */
	private static DownloadApkListener mDownloadListener;
	private static UpdateConfiguration mUpdateConfiguration;
	/**
	 * Counts progress callbacks so that the notification is redrawn only on every REFRESH_COUNT-th
	 * one.
	 */
	private int mCount = 0;
	private static final int REFRESH_COUNT = 15;
	private PackageManager mPackageManager;
	/**
	 * Set while a patch is the active transfer so that a network resume targets the patch file;
	 * null means the full APK path.
	 */
	private String mPatchPath;
	/**
	 * URL of the last started transfer, reused by the network handler to pause or resume it.
	 */
	private String mDownloadUrl;
	private UpdatePathManager mPathManager;
	private String mDownloadApkPath;

	/**
	 * Receives Downloader events and turns them into mHandler messages, also informing the
	 * external listener; the handler does the real work.
	 */
	private Downloader.OnDownloadListener mDownloadApkListener = new Downloader.OnDownloadListener() {

		@Override
		public void onStart(String url, String path) {
			ULog.e(" onStart");
			mHandler.sendEmptyMessage(DOWNLOAD_START_MSG);
			if (mDownloadListener != null) {
				mDownloadListener.downloadStart();
			}
		}

		@Override
		public void onProgress(String url, String path, float progress) {
			// Example: a progress of 0.374 gives 37 after the int cast truncates.
			mProgressPercent = (int) (progress * 100);
			if (mUpdateConfiguration.isShowNotification()) {
				mCount++;
				// With 45 callbacks this posts three notification updates, while the external
				// listener below still gets all 45.
				if (mCount == REFRESH_COUNT) {
					mHandler.obtainMessage(DOWNLOAD_PROGRESS_MSG,
							mProgressPercent).sendToTarget();
					mCount = 0;
				}
				ULog.e("onProgress progress: " + mProgressPercent);
			}
			if (mDownloadListener != null) {
				mDownloadListener.downloadProgress(mProgressPercent);
			}
		}

		@Override
		public void onError(String url, String path) {
			mHandler.sendEmptyMessage(DOWNLOAD_ERROR_MSG);

			if (mDownloadListener != null) {
				ULog.e("MSG_NETWORK_CHANGE onError");
				mDownloadListener.downloadError(new UpdateException(10000));
			}
		}

		@Override
		public void onComplete(String url, String path) {

			ULog.e("onComplete " + url);
			ULog.e("onComplete " + mCheckResult.getPatch_url());
			// Patch and full downloads share this callback, so the URL picks the branch; a null
			// patch URL always leads to the full-APK branch.
			if (url.equals(mCheckResult.getPatch_url())) {
				mHandler.sendEmptyMessage(DOWNLOAD_PATCH_COMPLETE_MSG);
			} else {
				mHandler.sendEmptyMessage(DOWNLOAD_WHOLE_COMPLETE_MSG);
			}

			if (mDownloadListener != null) {
				mDownloadListener.downloadComplete();
			}
		}
	};

	/**
	 * Stores conf and listener in static fields before starting the service, because
	 * onStartCommand reads them from there; a repeated call replaces both.
	 */
	public static void startDownloadOperation(Context ctx,
			CheckResult checkResult, UpdateConfiguration conf,
			DownloadApkListener listener) {
		mUpdateConfiguration = conf;
		if (mCheckResultQueue.indexOf(checkResult) == -1) {
			mCheckResultQueue.add(checkResult);
		}
		mDownloadListener = listener;

		Intent service = new Intent(ctx, DownloadService.class);
		ctx.startService(service);
		ULog.e("start UpdateApkService");
	}

	/**
	 * Leaves mDownloadListener unchanged, so a listener set by an earlier call is kept.
	 */
	public static void startDownloadOperation(Context ctx,
			CheckResult checkResult, UpdateConfiguration conf) {
		mUpdateConfiguration = conf;
		if (mCheckResultQueue.indexOf(checkResult) == -1) {
			mCheckResultQueue.add(checkResult);
		}
		Intent service = new Intent(ctx, DownloadService.class);
		ctx.startService(service);
		ULog.e("start UpdateApkService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this.getApplicationContext();
		mPackageManager = mContext.getPackageManager();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the pair stays balanced over the
		// service's life.
		registerReceiver(mNetWorkReceiver, filter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// An empty queue, for instance after killSelf cleared it, makes this start do nothing.
		if (mCheckResultQueue.size() > 0) {
			mPathManager = UpdatePathManager.getInstance(mContext);
			mDownloadApkPath = mPathManager.getCachePath(mUpdateConfiguration
					.getAppName()) + mUpdateConfiguration.getAppName();
			// Older entries are dropped so only the last one added is downloaded; with three
			// queued, two are polled and their patch downloads deleted.
			while (mCheckResultQueue.size() > 1) {
				CheckResult cr = mCheckResultQueue.poll();
				Downloader.INSTANCE.delete(cr.getPatch_url(),
						mDownloadApkPath);
			}

			// peek rather than poll: the result stays queued until a complete or error message
			// removes it.
			mCheckResult = mCheckResultQueue.peek();

			try {
				mAppIcon = mPackageManager
						.getApplicationIcon(mUpdateConfiguration
								.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// A patch is used only when one is offered and incremental update is enabled;
			// otherwise the full APK URL is used, and with neither URL nothing starts.
			if (!TextUtils.isEmpty(mCheckResult.getPatch_url())
					&& mUpdateConfiguration.isIncrementUpdateDefault()) {
				startIncrementDownload();
			} else if (!TextUtils.isEmpty(mCheckResult.getApk_url())) {
				startDownload(mCheckResult.getApk_url(), mDownloadApkPath);
			}
		}
		
		// START_NOT_STICKY means the system does not restart the service after the process is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * When the same URL and path are already in progress, this only redraws the notification with
	 * the last percent and reports downloadRepeat, without adding the listener a second time.
	 */
	private void startDownload(String url, String path) {
		   mDownloadUrl = url;
			if (Downloader.INSTANCE.isDownloading(url, path)) {
				if (mUpdateConfiguration.isShowNotification()) {
					startNotification();
					mHandler.obtainMessage(DOWNLOAD_PROGRESS_MSG,
							mProgressPercent).sendToTarget();
				}

				if (mDownloadListener != null) {
					mDownloadListener.downloadRepeat();
				}

			} else {
				Downloader.INSTANCE.addOnDownloadListener(mDownloadApkListener);
				Downloader.INSTANCE.download(url, path);

				if (mUpdateConfiguration.isShowNotification()) {
					startNotification();
				}
			}
	}

	/**
	 * Builds a fresh builder each time; later progress messages update this new one through
	 * mBuilder.
	 */
	private void startNotification() {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = initNotificationBuilder();
		mNotificationManager.notify(NOTIFICATION_ID,
				createNotification(mBuilder));
	}

	private Notification.Builder initNotificationBuilder() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(mUpdateConfiguration.getIconId());
		if (mAppIcon instanceof BitmapDrawable) {
			builder.setLargeIcon(((BitmapDrawable) mAppIcon).getBitmap());
		}
		builder.setAutoCancel(true);
		if (mUpdateConfiguration.getNotificationTitle() != null) {
			builder.setContentTitle(mUpdateConfiguration.getNotificationTitle());
		} else {
			builder.setContentTitle(mUpdateConfiguration.getAppName());
		}
		builder.setWhen(System.currentTimeMillis());
		return builder;
	}

	private Notification createNotification(Notification.Builder builder) {
		// Notification.Builder.build exists from API 16; older versions use getNotification.
		return Build.VERSION.SDK_INT >= 16 ? mBuilder.build() : mBuilder
				.getNotification();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread creating the service, so every
	 * step below runs there, one message at a time.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Drops the head of the queue but does not stop the service.
			case DOWNLOAD_ERROR_MSG: {
				// 出现异常或者出错的时候也要清除掉这一项
				if (mNotificationManager != null) {
					mNotificationManager.cancel(NOTIFICATION_ID);
				}

				Downloader.INSTANCE.removeOnDownloadListener(mDownloadApkListener);

				if (mCheckResultQueue.size() > 0) {
					mCheckResultQueue.poll();
				}
			}
				break;

			case DOWNLOAD_PROGRESS_MSG:
				if (mUpdateConfiguration.isShowNotification()
						&& mBuilder != null) {
					int val = (Integer) msg.obj;
					mBuilder.setContentText(val + "%");
					mBuilder.setProgress(100, val, false);
					mNotificationManager.notify(NOTIFICATION_ID,
							createNotification(mBuilder));
				}
				break;

			case DOWNLOAD_WHOLE_COMPLETE_MSG: {
				// 下载完成
				Downloader.INSTANCE.removeOnDownloadListener(mDownloadApkListener);
				ULog.e("-------------------->DOWNLOAD success");
				if (mCheckResultQueue.size() > 0) {
					mCheckResultQueue.poll();
				}

				if (mUpdateConfiguration.isShowNotification()	&& mBuilder != null) {
					mBuilder.setContentText("100%");
					mBuilder.setProgress(100, 100, false);
					mNotificationManager.notify(NOTIFICATION_ID,
							createNotification(mBuilder));
					// Notify then cancel: the 100% state is posted and the notification is removed
					// right away.
					mNotificationManager.cancel(NOTIFICATION_ID);
				}

				// A missing expected checksum or missing file also counts as invalid, so the file
				// is deleted and the error reported before any install.
				if (!isChecksumValid(mDownloadApkPath)) {
					ULog.e("checksum mismatch: " + mDownloadApkPath);
					File apkFile = new File(mDownloadApkPath);
					if (apkFile.exists()) {
						apkFile.delete();
					}
					if (mDownloadListener != null) {
						mDownloadListener.downloadError(new UpdateException(10000));
					}
					killSelf();
					break;
				}

				if (mUpdateConfiguration.isSlientInstaller()) {
					ULog.e("installApk mDownloadApkPath 1: " + mDownloadApkPath);
					if (checkLocalApk(mDownloadApkPath)) {
						ApkUtils.slientInstall(mContext, mDownloadApkPath,
								mUpdateConfiguration.getAppName(),
								mUpdateConfiguration.getPackageName());
					}
				} else {
					ULog.e("installApk mDownloadApkPath 2: " + mDownloadApkPath);
					installApk(mDownloadApkPath);
				}

				// Reached only after the install step has been started, so the server report
				// follows the install attempt.
				finishDo();
			}
				break;

			case DOWNLOAD_START_MSG:
				break;

			case DOWNLOAD_PATCH_COMPLETE_MSG: {// 增量包下载完毕
				if (mUpdateConfiguration.isShowNotification()	&& mBuilder != null) {
					mBuilder.setContentText("100%");
					mBuilder.setProgress(100, 100, false);
					mNotificationManager.notify(NOTIFICATION_ID,
							createNotification(mBuilder));
					mNotificationManager.cancel(NOTIFICATION_ID);
				}

				try {
					// Merges the downloaded patch with the installed APK of this app's own
					// package, taken from sourceDir, into mDownloadApkPath; failures are only
					// logged and fall through to the MD5 check.
					ApplicationInfo appInfo = mPackageManager
							.getApplicationInfo(
									mContext.getPackageName(), 0);
					String oldApkpath = appInfo.sourceDir;
					Bsdiff bsdiff = new Bsdiff();
					bsdiff.applyPatchToOldApk(oldApkpath, mDownloadApkPath,
							mPathManager.getCachePath(mUpdateConfiguration
									.getAppName()) + "update.patch");
				} catch (Exception e) {
					e.printStackTrace();
				}

				ULog.e("FileMD5: " + MD5Util.getFileMD5(mDownloadApkPath));
				// A mismatch, including after a failed merge, falls back to downloading the full
				// APK into the same path; the queue head stays because mCheckResult is still in
				// use.
				if (MD5Util.getFileMD5(mDownloadApkPath).toLowerCase()				
						.compareToIgnoreCase(mCheckResult.getChecksum_new()) != 0) {
					// 如果md5不匹配，那么就扔下patch,下载整包
					if (mNotificationManager != null) {
						mNotificationManager.cancel(NOTIFICATION_ID);
					}
					// Clearing mPatchPath makes later network resumes target the full APK file.
					mPatchPath = null;
					startDownload(mCheckResult.getApk_url(), mDownloadApkPath);

				} else {
					Downloader.INSTANCE.removeOnDownloadListener(mDownloadApkListener);
					ULog.e("-------------------->DOWNLOAD success");
					
					if (mCheckResultQueue.size() > 0) {
						mCheckResultQueue.poll();
					}
					
					if (mUpdateConfiguration.isSlientInstaller()) {
						ULog.e("installApk mDownloadApkPath 1: " + mDownloadApkPath);
						if (checkLocalApk(mDownloadApkPath)) {
							ApkUtils.slientInstall(mContext, mDownloadApkPath,
									mUpdateConfiguration.getAppName(),
									mUpdateConfiguration.getPackageName());
						}
					} else {
						ULog.e("installApk mDownloadApkPath 2: " + mDownloadApkPath);
						installApk(mDownloadApkPath);
					}

					finishDo();
				}

			}
				break;

			case MSG_NETWORK_CHANGE: {
				ULog.e("MSG_NETWORK_CHANGE");
				// Acts only when an external listener and a started URL both exist, so downloads
				// started without a listener are neither paused nor resumed here.
				if (mDownloadListener != null && mDownloadUrl != null) {
					String path = mPatchPath != null ? mPatchPath : mDownloadApkPath;
					ULog.e("reconnect");
					// Without mobile-data permission the transfer pauses on mobile and resumes on
					// Wi-Fi only if it is not already running.
					if (!mUpdateConfiguration.isAllowMobileNetwork()) {

						if (isMobilNetworkAvailable()) {
							mDownloadListener.downloadPause();
							Downloader.INSTANCE.pause(mDownloadUrl,path);
						} else if (isWifiAvailable()) {
							if (!Downloader.INSTANCE.isDownloading(mDownloadUrl,path)) {
								Downloader.INSTANCE.addOnDownloadListener(mDownloadApkListener);
								Downloader.INSTANCE.download(mDownloadUrl,path);
							}
						}
					} else {
						// With mobile data allowed, any available network resumes a stopped
						// transfer.
						if (isWifiAvailable() || isMobilNetworkAvailable()) {
							ULog.e("reconnect 1");
							if (!Downloader.INSTANCE.isDownloading(mDownloadUrl,path)) {
								Downloader.INSTANCE.addOnDownloadListener(mDownloadApkListener);
								Downloader.INSTANCE.download(mDownloadUrl,path);
							}
						}
					}
				} else {
					ULog.e("reconnect error");
				}
			}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * checkLocalApk assigns mFile, which the intent URI then reads, so the check must run first.
	 */
	private void installApk(String apkPath) {
		if (checkLocalApk(apkPath)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(mFile),
					"application/vnd.android.package-archive");

			startActivity(intent);
		}
	}

	/**
	 * Compares the file's MD5 case-insensitively with checksum_new; a null result from MD5Util
	 * counts as a mismatch.
	 */
	private boolean isChecksumValid(String path) {
		String expected = mCheckResult != null ? mCheckResult.getChecksum_new() : null;
		if (TextUtils.isEmpty(expected) || !new File(path).exists()) {
			return false;
		}
		String actual = MD5Util.getFileMD5(path);
		return actual != null && actual.equalsIgnoreCase(expected);
	}

	private boolean checkLocalApk(String path) {
		mFile = new File(path);
		if (mFile.exists()) {
			return true;
		}
		return false;
	}

	private void startIncrementDownload() {
		String path = mPathManager.getCachePath(mUpdateConfiguration
				.getAppName()) + "update.patch";
		startDownload(mCheckResult.getPatch_url(), path);
		mPatchPath = path;

		File f = new File(mDownloadApkPath);
		if (f.exists())
			f.mkdir();
	}

	/**
	 * Reports the finished update uid through RequestManager and stops the service on either the
	 * reply or an error; without a uid or context it stops at once.
	 */
	private void finishDo() {
		String uid = mCheckResult.getUpdate_uid();

		if (mContext != null && uid != null) {
			RequestManager.getInstance().finishDownload(mContext, uid,"finish_do", new IRequestListener() {
				
				@Override
				public void onStart(String tag) {

				}

				@Override
				public void onProgress(float percent, String tag) {

				}

				@Override
				public void onError(RequestException e, String tag) {
					killSelf();
				}

				@Override
				public void onComplete(String response, String tag) {
					ULog.e(response);
					killSelf();
				}
			});
		} else {
			killSelf();
		}
	}

	/**
	 * Clears the static state shared across starts so that a later startDownloadOperation begins
	 * fresh; stopSelf leads to onDestroy, which unregisters the receiver.
	 */
	private void killSelf() {
		stopSelf();
		mUpdateConfiguration = null;
		mCheckResultQueue.clear();
		mDownloadListener = null;
		mDownloadApkListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mNetWorkReceiver);
		
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}

	BroadcastReceiver mNetWorkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Removing the pending message first debounces bursts: several broadcasts within one
			// second yield a single MSG_NETWORK_CHANGE.
			mHandler.removeMessages(MSG_NETWORK_CHANGE);
			mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGE, 1000);
		}
	};

	/**
	 * Counts CONNECTING as available and checks the mobile network whether or not it is the active
	 * one.
	 */
	private boolean isMobilNetworkAvailable() {
		ConnectivityManager mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivity == null)
			return false;

		NetworkInfo mInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mInfo != null) {
			NetworkInfo.State state = mInfo.getState();
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)
				return true;
		}
		return false;
	}

	private boolean isWifiAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Looks only at the active network, so a Wi-Fi link that is not the active one reads as
		// false.
		return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

}
