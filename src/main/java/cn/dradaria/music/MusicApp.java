/*
 * Sets up process-wide music state when the application starts, and only in the process whose name
 * matches the package. It zeroes the static timer fields, cancels any pending close-music alarm,
 * initialises Downloader and registers four receivers. The dialog receiver shows a network
 * reminder over the foreground activity and, on a button click, forwards the requested playback
 * action to MusicUtils.sService. NetChangeReceiver keeps mNetState (1 on wifi, 0 otherwise)
 * between broadcasts so it can tell when the connection has just left wifi and pause downloads.
 * onTerminate unregisters three of the four receivers.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.RemoteException;

import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.util.NetworkReceiver;
import cn.dradaria.upgrade.utils.Downloader;

import com.dradaria.widget.NubiaAlertDialog;

/**
 * Application class. Receivers and the download helper are set up only in the main process
 * "cn.dradaria.music.preset", so other processes of this package start without them.
 */
public class MusicApp extends Application {
    /**
     * Start of the close-music timer, shared through static state; zeroed together with
     * sTimerInterVal in onCreate when the alarm is cancelled.
     */
    public static volatile long sTimerBegin = 0;
    public static long sTimerInterVal = 0;
    private NetworkReceiver mNetworkReceiver;
    private NubiaAlertDialog mServiceDialog;
    private BroadcastReceiver mServiceDialogReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String playAction = "cn.dradaria.music.preset.dialogshow";
                if (playAction.equals(intent.getAction())) {
                    // Declared final because the click listener below captures it and sends this
                    // exact action later.
                    final String playAction2 = intent.getStringExtra("cn.dradaria.music.preset.dialog.playaction");
                    if ("cn.dradaria.music.preset.musicservicecommand.next".equals(playAction2)
                            || "cn.dradaria.music.preset.musicservicecommand.previous".equals(playAction2)
                            || "cn.dradaria.music.preset.notification_togglepause".equals(playAction2)
                            || "cn.dradaria.music.preset.musicservicecommand.togglepause".equals(playAction2)) {
                        // With no foreground activity, or one that is finishing, no dialog is
                        // shown and the playback action is dropped.
                        Activity activity = MusicUtils.getForegroundActivity(getApplicationContext());
                        if (activity != null && !activity.isFinishing()) {
                            // Any earlier reminder is dismissed first, so at most one is held in
                            // mServiceDialog. The catch covers a dismiss on a dialog whose window
                            // is no longer attached.
                            if (mServiceDialog != null) {
                                try {
                                    mServiceDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            mServiceDialog = MusicUtils.createNetworkRemindDialog(activity,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public final void onClick(DialogInterface d, int which) {
                                            // With no bound service, the click only closes the
                                            // dialog.
                                            if (MusicUtils.sService != null) {
                                                try {
                                                    MusicUtils.sService
                                                            .sendSyncHandler(playAction2);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            d.dismiss();
                                        }
                                    });
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BeanLog.v("tag", "application onCreate " + getCurrentProcessName());
        // getCurrentProcessName returns an empty string when the pid is not found, and then none
        // of this setup runs.
        if ("cn.dradaria.music.preset".equals(getCurrentProcessName())) {
            sTimerBegin = 0;
            sTimerInterVal = 0;
            // AlarmManager.cancel removes any alarm whose PendingIntent matches this broadcast
            // action, so a sleep timer set earlier cannot fire after the timer fields are zeroed.
            AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, new Intent(
                    "cn.dradaria.music.timer.closemusic"), PendingIntent.FLAG_UPDATE_CURRENT);
            m.cancel(pendingIntent);
            IntentFilter exitFilter = new IntentFilter();
            exitFilter.addAction("cn.dradaria.music.preset.service.exit");
            registerReceiver(mExitReceiver, exitFilter);
            IntentFilter netFilter = new IntentFilter();
            // Besides connectivity changes, the two netok/netcancel actions run the same
            // download-pausing logic in NetChangeReceiver.
            netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            netFilter.addAction("cn.dradaria.netok");
            netFilter.addAction("cn.dradaria.netcancel");
            registerReceiver(mNetReceiver, netFilter);
            Downloader.INSTANCE.init(getApplicationContext());
            IntentFilter serviceDialogFilter = new IntentFilter();
            serviceDialogFilter.addAction("cn.dradaria.music.preset.dialogshow");
            registerReceiver(mServiceDialogReceiver, serviceDialogFilter);
            // A separate NetworkReceiver also listens for connectivity changes, independent of
            // mNetReceiver.
            mNetworkReceiver = new NetworkReceiver();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mNetworkReceiver, mIntentFilter);
        }
    }

    /**
     * Name of the process this code runs in, or an empty string if not found
     */
    private String getCurrentProcessName() {
        String processName = "";
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        // Scans the running processes for an entry with this pid; the first match gives the name.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BeanLog.v("tag", "application onTerminate");
        BeanLog.d("test1", "MusicApp -- onTerminate");
        // The receivers registered in onCreate are unregistered here; mServiceDialogReceiver is
        // not among them.
        unregisterReceiver(mExitReceiver);
        unregisterReceiver(mNetReceiver);
        unregisterReceiver(mNetworkReceiver);
    }

    private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeanLog.v("tag", "exit tag " + action);
            if (action.equals("cn.dradaria.music.preset.service.exit")) {
                // The exit action is skipped while MusicUtils.isRunMonkey() reports true, so the
                // app stays alive in that case.
                if (!MusicUtils.isRunMonkey()) {
                    MusicUtils.exitApp(MusicApp.this);
                }
            }
        }
    };

    /**
     * Pauses pending downloads when the connection leaves wifi
     */
    private final class NetChangeReceiver extends BroadcastReceiver {
        private NetChangeReceiver() {}

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                long[] downloadingIds = null;
                String[] bitrates = null;
                if (NetworkHelper.isWifiConnected(context)) {
                    mNetState = 1;
                } else {
                    if (!NetworkHelper
                            .isDefaultDataEnabled(MusicApp.this.getApplicationContext())) {
                        Cursor downloadMusic = MusicUtils
                                .getDownLoadMusic(getApplicationContext());
                        BeanLog.v("tag", "download cursor count 1111 "
                                + (downloadMusic != null ? downloadMusic.getCount() : 0));
                        if ((downloadMusic != null) && (downloadMusic.getCount() > 0)) {
                            // Both arrays are sized to the cursor count and filled row by row, so
                            // index i pairs a song_id with its bitrate for pauseDownload.
                            downloadingIds = new long[downloadMusic.getCount()];
                            bitrates = new String[downloadMusic.getCount()];
                            downloadMusic.moveToFirst();
                            for (int i = 0; i < downloadMusic.getCount(); i++) {
                                downloadingIds[i] = downloadMusic.getInt(downloadMusic
                                        .getColumnIndex("song_id"));
                                bitrates[i] = downloadMusic.getString(downloadMusic
                                        .getColumnIndex("bitrate"));
                                downloadMusic.moveToNext();
                            }
                        }
                        // The cursor is closed before pausing, including when it had no rows.
                        if (downloadMusic != null) {
                            downloadMusic.close();
                        }
                        if (downloadingIds != null && downloadingIds.length > 0) {
                            MusicDownloadManager.getInstance(MusicApp.this.getApplicationContext())
                                    .pauseDownload(downloadingIds, bitrates);
                        }
                    } else if (1 == mNetState
                            && MusicUtils.getBooleanPref(MusicApp.this.getApplicationContext(),
                                    "only_wifi_download_switch", true)) {
                        Cursor downloadMusic = MusicUtils
                                .getDownLoadMusic(getApplicationContext());
                        BeanLog.v("tag", "download cursor count 2222 "
                                + (downloadMusic != null ? downloadMusic.getCount() : 0));
                        if ((downloadMusic != null) && (downloadMusic.getCount() > 0)) {
                            downloadingIds = new long[downloadMusic.getCount()];
                            bitrates = new String[downloadMusic.getCount()];
                            downloadMusic.moveToFirst();
                            for (int i = 0; i < downloadMusic.getCount(); i++) {
                                downloadingIds[i] = downloadMusic.getInt(downloadMusic
                                        .getColumnIndex("song_id"));
                                bitrates[i] = downloadMusic.getString(downloadMusic
                                        .getColumnIndex("bitrate"));
                                downloadMusic.moveToNext();
                            }
                        }
                        if (downloadMusic != null) {
                            downloadMusic.close();
                        }
                        if (downloadingIds != null && downloadingIds.length > 0) {
                            MusicDownloadManager.getInstance(MusicApp.this.getApplicationContext())
                                    .pauseDownload(downloadingIds, bitrates);
                        }
                    }
                    mNetState = 0;
                }
            } catch (final Exception e) {
                // On any failure the state is still set to 0, so the next broadcast cannot count
                // as a transition from wifi.
                mNetState = 0;
                BeanLog.v("tag", "download cursor count " + e.getMessage());
            }
        }
    }

    /**
     * Starts at 1, so the first non-wifi broadcast after launch counts as leaving wifi.
     */
    private int mNetState = 1;
    private NetChangeReceiver mNetReceiver = new NetChangeReceiver();
}
