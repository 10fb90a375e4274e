/*
 * Shows the installed version and, when a network is available, asks the shared update manager
 * whether a newer build exists. The version check is configured and started in onCreate, and the
 * reply comes back through mCheckVersionListener. On a newer version, the listener moves to the
 * main thread, where updateMessage fills in the release text and reveals the update button.
 * Clicking that button starts an APK download whose callbacks go to DownloadListener2. That
 * listener reaches the activity only through a weak reference, so it can read and clear the click
 * flag and post toasts on the main looper. onDestroy removes the check listener from the update
 * manager singleton.
 */
package cn.dradaria.music;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.base.BaseActivity;
import cn.dradaria.music.fusion.StatisticsEvent;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.upgrade.HttpUtils;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;
import cn.dradaria.music.view.NubiaColorView;
import cn.dradaria.upgrade.DownloadApkListener;
import cn.dradaria.upgrade.UpdateManager;
import cn.dradaria.upgrade.control.ICheckVersionListener;
import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.UpdateConfiguration;
import cn.dradaria.upgrade.model.UpdateException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AboutAppActivity extends BaseActivity {
    private Context mContext;

    private TextView mTextView;

    private Button mButton;

    private PackageInfo mPackageInfo;

    /**
     * Static prompt text set in onCreate before the version check starts, so it is ready when
     * updateMessage uses it as the message prefix.
     */
    private static String sRemind;

    /**
     * Set true when the update button is clicked and cleared by every DownloadListener2 callback
     * that acts, so downloadStart shows its toast once per click.
     */
    private boolean mDownLoadClick = false;

    private NubiaColorView mGridentView;

    private TextView mXiamiCustomizedText;

    private TextView mCopyRightText;

    /**
     * Only hasNewVersion acts, and it may run off the main thread (it logs the calling thread), so
     * it posts the view update to the main looper.
     */
    ICheckVersionListener mCheckVersionListener = new ICheckVersionListener() {
        @Override
        public void onError(UpdateException e) {
        }
        
        @Override
        public void noNewVersion(CheckResult result) {
        }
        
        @Override
        public void hasNewVersion(final CheckResult result, boolean unstall, String path) {
            BeanLog.d("checker", "checker Thread:" + Thread.currentThread().getName() + ";"
                    + Thread.currentThread().getId());
            // updateMessage touches views, so it must run on the main thread rather than the
            // thread that delivered the callback.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                  updateMessage(result);  
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app_layout);
        mContext = this;
        initView();
        // Must be assigned before getVersion below, because the callback reads it.
        sRemind = getString(R.string.update_remind);
        // When offline, the whole configure-and-check block is skipped and the screen shows only
        // the installed version.
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(getApplicationContext());
        try {
            if (isNetworkConnected) {

                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);

                // Allows mobile data, shows a download notification and keeps both download and
                // install non-silent; the installed version code and package name come from the
                // package info just read.
                UpdateConfiguration.Builder buider = new UpdateConfiguration.Builder()
                        .setAllowMobileNetwork(true)
                        .setPackageName(packageInfo.packageName)
                        .setShowNotification(true)
                        .setSlientDownload(false)
                        .setIcon(R.drawable.about_app)
                        .setNotificationTitle(getString(R.string.update_downloading))
                        .setAppName("NubiaMusic")
                        .setVersionCode(packageInfo.versionCode)
                        .setSlientInstall(false);

                // HttpUtils.DEBUG selects the overload taking a flag; otherwise the server address
                // comes from the system property "music.upgrade.server", falling back to the
                // default given here.
                if (HttpUtils.DEBUG) {
                    UpdateManager.getInstance().setUpdateConfiguration(
                            UpdateConfiguration.Builder.getConfiguration(buider), true);
                } else {
                    UpdateManager.getInstance().setUpdateConfiguration(
                            UpdateConfiguration.Builder.getConfiguration(buider),
                            System.getProperty("music.upgrade.server", "http://upgrade-server.example"));
                }

                // The listener is passed as the field, so onDestroy can remove this same instance.
                UpdateManager.getInstance().getVersion(this.getApplicationContext(),
                        mCheckVersionListener);

            }
        } catch (PackageManager.NameNotFoundException exception) {
            // If the package lookup fails, the error is only printed and no version check runs.
            exception.printStackTrace();
        }
    }

    private void initView() {
        getActionBar().setDisplayShowHomeEnabled(false);
        setTitle(R.string.about_music);
        TextView version = (TextView) findViewById(R.id.app_version);
        try {
            // Any failure here leaves the label showing the unknown-version string instead of
            // "label:  versionName".
            mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (mPackageInfo != null) {
                version.setText(getResources().getString(R.string.about_app_nubia) + ":  "
                        + mPackageInfo.versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            version.setText(R.string.unkonw_version);
        }
        mButton = (Button) findViewById(R.id.update);
        mTextView = (TextView) findViewById(R.id.update_message);
        mGridentView = (NubiaColorView) findViewById(R.id.graident_view);
        // These gradient settings are assigned directly, so invalidate is called to redraw with
        // them.
        mGridentView.mStep = 255;
        mGridentView.setColorIndex(4);
        mGridentView.setEffectType(4);
        mGridentView.invalidate();
        mXiamiCustomizedText = (TextView) findViewById(R.id.xiami_music_customized);
        mCopyRightText = (TextView) findViewById(R.id.copy_right);
    }

    /**
     * Builds "prompt + version + newline + history"; for example, a prompt of "New: ", version
     * "2.1" and history "Fixes" gives "New: 2.1\nFixes".
     */
    private void updateMessage(final CheckResult result) {

        StringBuilder sb = new StringBuilder();
        sb.append(sRemind).append(result.getVersion()).append("\n").append(result.getHistory());
        mTextView.setText(sb);

        mButton.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        // The click handler captures this result, so a click always downloads the version that was
        // last reported.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is raised before starting the download so downloadStart can see that
                // this download came from a click.
                setUpdateClick(true);
                doUmengEvent("upgrade", "upgrade", AboutAppActivity.class.getSimpleName());
                // Connectivity is checked again at click time because it may have changed since
                // the version check; offline clicks only show a toast.
                boolean isNetworkConnected = NetworkHelper.isNetworkConnected(mContext
                        .getApplicationContext());
                if (isNetworkConnected) {
                    UpdateManager.getInstance().startApkDownload(mContext, result,
                            new DownloadListener2(mContext, AboutAppActivity.this));
                } else {
                    Toast.makeText(mContext, R.string.update_without_net, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the singleton so no later version reply reaches this destroyed
        // activity.
        UpdateManager.getInstance().removeCheckVersionListener(mCheckVersionListener);
    }

    /**
     * Static and holding only a weak reference plus the application context, so a running download
     * does not keep the activity alive.
     */
    private static final class DownloadListener2 implements DownloadApkListener {

        private WeakReference<AboutAppActivity> activityRef;

        private Context appContext;

        public DownloadListener2(Context context, AboutAppActivity activity) {
            appContext = context.getApplicationContext();
            activityRef = new WeakReference<AboutAppActivity>(activity);
        }

        @Override
        public void downloadStart() {
            // The start toast is shown only when the activity still exists and the click flag is
            // set, and the flag is cleared so a later start does not repeat it.
            if (activityRef.get() != null && activityRef.get().isUpdateClick()) {
                activityRef.get().setUpdateClick(false);

                Handler handler = new Handler(appContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, R.string.updating, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

        @Override
        public void downloadPause() {
        }

        /**
         * Unlike downloadStart, the toast here is posted whether or not the activity is still
         * alive.
         */
        @Override
        public void downloadRepeat() {
            if (activityRef.get() != null) {
                activityRef.get().setUpdateClick(false);
            }
            Handler handler = new Handler(appContext.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.updating, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void downloadProgress(int percent) {
        }

        @Override
        public void downloadError(UpdateException e) {
            // Clears the click flag, logs the error code, and posts a toast only when the code
            // equals 10000; all other codes are only logged.
            if (activityRef.get() != null) {
                activityRef.get().setUpdateClick(false);
            }
            BeanLog.d("AboutAppActivity", "AboutActivity update downloadError " + e.getException());
            if (e.getException() == 10000) {
                Handler handler = new Handler(appContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, R.string.update_error, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }

        @Override
        public void downloadComplete() {
        }
    }

    /**
     * Does nothing unless StatisticsEvent.UMENG_OPEN is true; otherwise it sends one event
     * carrying a single key/value pair.
     */
    private void doUmengEvent(String eventId, String eventKey, String eventValue) {
        if (StatisticsEvent.UMENG_OPEN) {
            HashMap<String, String> para = new HashMap<String, String>();
            para.put(eventKey, eventValue);
            StatisticsEvent.onEvent(this, eventId, para);
        }
    }

    /**
     * Public so DownloadListener2 can read and clear the flag through its weak reference.
     */
    public void setUpdateClick(boolean click) {
        mDownLoadClick = click;
    }
    
    public boolean isUpdateClick() {
        return mDownLoadClick;
    }
}
