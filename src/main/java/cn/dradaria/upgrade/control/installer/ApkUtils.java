/*
 * Installs an APK file either with root access or through the system package installer. apkInstall
 * checks the file, then asks RootManager whether the device is rooted. If it is, appGrant requests
 * root permission on a background AsyncTask; when granted, startRootInstall runs the install and
 * checkInstallResult broadcasts ACTION_INSTALL_SUCCESS, or ACTION_INSTALL_FAIL with ERROR_MSG.
 * Without root, or when permission is refused, startSystemInstaller opens the install screen.
 * slientInstall copies an APK under PRESET_APP_PATH on a new thread, runs chmod and pm install,
 * and falls back to apkInstall when a step throws.
 */
package cn.dradaria.upgrade.control.installer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradaria.upgrade.utils.ULog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApkUtils {
	public static final String ERROR_MSG = "error_msg";
	public static final String ACTION_INSTALL_FAIL = "cn.dradaria.install_fail";
	public static final String ACTION_INSTALL_SUCCESS = "cn.dradaria.install_success";
	public static final String PRESET_APP_PATH = "/data/data/";

	/**
	 * An empty or null path throws IllegalArgumentException before any File is built; both
	 * overloads lock the ApkUtils class, so their checks and dispatch run one call at a time.
	 */
	public static synchronized void apkInstall(String path, Context context) {
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("file path is null");
		}
		File file = new File(path);
		apkInstall(file, context);
	}

	public static synchronized void apkInstall(File file, Context context) {
		if (file == null) {
			ULog.i("pk file is null");
			throw new IllegalArgumentException("apk file is null");
		}
		if (!file.exists()) {
			ULog.i("pk file is exists");
			throw new IllegalArgumentException("apk file is not exists");
		}
		// The root branch returns at once; its outcome arrives later as a broadcast or the
		// installer screen.
		if (RootManager.getInstance().hasRooted()) {
			ULog.i("device rooted");
			appGrant(file, context);
		} else {
			ULog.i("device not rooted");
			startSystemInstaller(file, context);
		}
	}

	/**
	 * Copies the file at apkName to the path from presetApkPath, then runs chmod 644 and pm
	 * install -r on the copy; filename is both the directory under PRESET_APP_PATH and the package
	 * polled with getPackageInfo. The method returns immediately, since all work runs on a new
	 * thread.
	 */
	public static void slientInstall(final Context context, final String apkName, final String packName, final String filename) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PackageManager pm = context.getPackageManager();
				ULog.d("update SDK apk!!");

				AssetManager am = context.getAssets();
				DataInputStream dis = null;
				DataOutputStream dos = null;
				String apkPath = null;
				try {
					apkPath = presetApkPath(filename, packName);
					dis = new DataInputStream(new FileInputStream(apkName));
					dos = new DataOutputStream(new FileOutputStream(apkPath));
					byte[] buffer = new byte[1024];
					// read returns -1 at end of stream; only readLen bytes are written, so a short
					// final read never writes leftover buffer bytes.
					while (true) {
						int readLen = 0;
						readLen = dis.read(buffer);
						if (readLen == -1)
							break;
						dos.write(buffer, 0, readLen);
					}
					dos.flush();
				} catch (Exception e) {
					ULog.d("update SDK apk!! e " + e.getMessage());
					// Clearing apkPath makes the finally block return before any shell command,
					// after apkInstall has been tried on the source file.
					apkPath = null;

					try {
						apkInstall(new File(apkName), context);
					} catch (IllegalArgumentException iae) {
						iae.printStackTrace();
					}

					e.printStackTrace();
				} finally {
					ULog.d("update SDK apk!!  finally");
					try {
						// Both streams are closed before chmod so the copied file is complete on
						// disk.
						if (dis != null)
							dis.close();
						if (dos != null)
							dos.close();
						// apkPath is null when presetApkPath rejects the path or the copy fails,
						// so no shell command runs.
						if (apkPath == null)
							return;
						Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "644", apkPath });
						// waitFor keeps pm install from starting until chmod has finished; exit
						// codes are not checked.
						chmod.waitFor();
						chmod.destroy();
						ULog.d("update SDK apk!!  chmod");
						Process install = Runtime.getRuntime().exec(new String[] { "system/bin/pm", "install", "-r", apkPath });
						install.waitFor();
						install.destroy();
						ULog.d("update SDK apk!!  getRuntime");
						// Installation may not show at once, so it is polled up
						// to 10 times, 1 s apart, for about 10 s at most.
						for (int i = 10; i > 0; i--) {
							try {
								// 判断是否已安装该包，未安装则等待后重试
								PackageInfo pkgInfo = pm.getPackageInfo(filename, 0);
								String version_cur = pkgInfo.versionName;
								break;
							} catch (NameNotFoundException nfe) {
								ULog.e("ERR copy SDK to data/app!! nfe");
								nfe.printStackTrace();

								Thread.sleep(1000);
							}
						}
					} catch (Exception e) {
						// Any exception here, from chmod, pm or the interrupted sleep, leads to
						// one normal install through apkInstall.
						ULog.e("ERR copy SDK to data/app!!");
						// 静默安装未成功，这里改用普通方式安装一次
						apkInstall(new File(apkName), context);

						e.printStackTrace();
					}
				}
			}

		}).start();
	}

	/**
	 * Builds PRESET_APP_PATH + filename + "/" + packName + ".apk", e.g. "com.a" and "b" give
	 * "/data/data/com.a/b.apk", and throws IOException unless its canonical path stays under the
	 * canonical PRESET_APP_PATH, so a filename like "../x" is refused.
	 */
	private static String presetApkPath(String filename, String packName) throws IOException {
		String path = PRESET_APP_PATH + filename + "/" + packName + ".apk";
		String base = new File(PRESET_APP_PATH).getCanonicalPath() + File.separator;
		if (!new File(path).getCanonicalPath().startsWith(base)) {
			throw new IOException("invalid apk path: " + path);
		}
		return path;
	}

	private static void appGrant(final File file, final Context context) {
		AsyncTask<Void, ?, ?> asyncTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				ULog.i("start appGrant");
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// doInBackground runs on the executor thread; its Boolean is handed to
				// onPostExecute on the main thread.
				return RootManager.getInstance().grantPermission();
			}

			@Override
			protected void onPostExecute(Boolean granted) {
				ULog.i("appGrant result:" + granted);
				// A false result falls back to the system installer instead of attempting a root
				// install.
				if (granted) {
					ULog.i("device granted");
					startRootInstall(context, file);
				} else {
					ULog.i("device not granted");
					startSystemInstaller(file, context);
				}
				super.onPostExecute(granted);
			}

		};
		runAsyncTask(asyncTask);
	}

	private static void startRootInstall(final Context context, final File file) {
		AsyncTask<Void, ?, ?> asyncTask = new AsyncTask<Void, Void, Result>() {

			@Override
			protected void onPreExecute() {
				ULog.i("Installing package " + file.getAbsolutePath() + " ...........");
				super.onPreExecute();
			}

			@Override
			protected Result doInBackground(Void... voids) {
				Result result = RootManager.getInstance().installPackage(file.getAbsolutePath());
				return result;
			}

			@Override
			protected void onPostExecute(Result result) {
				ULog.i("Install " + file.getAbsolutePath() + " " + result.getResult() + " with the message " + result.getMessage());
				checkInstallResult(context, result);
				super.onPostExecute(result);
			}
		};
		runAsyncTask(asyncTask);
	}

	private static void checkInstallResult(Context context, Result result) {
		boolean installSuccess = result.getResult();
		// With a null context no broadcast is sent and the result is only logged.
		if (context == null) {
			return;
		}
		if (installSuccess) {
			context.sendBroadcast(new Intent(ACTION_INSTALL_SUCCESS));
		} else {
			String message = result.getMessage();
			Intent intent = new Intent(ACTION_INSTALL_FAIL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(ERROR_MSG, message);
			context.sendBroadcast(intent);
		}
	}

	private static void startSystemInstaller(File file, Context context) {
		if (context == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private static final <T> void runAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		// THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than queueing on
		// AsyncTask's default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

}
