/*
 * Runs the update flow of UpdateManager against UpdateServer on loopback. A check with the
 * installed version code reports a newer release through the listener. startApkDownload then
 * starts DownloadService; the test takes its start intent from the shadow application and runs it
 * with Robolectric. The listeners only store results in AtomicReferences, which the test thread
 * reads through waitFor. The tests cover three cases: an install intent for a verified download,
 * no update when the version code matches the release, and a deleted file with no install when the
 * expected checksum differs.
 */
package cn.dradaria.upgrade;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.dradaria.music.server.UpdateServer;
import cn.dradaria.upgrade.control.DownloadService;
import cn.dradaria.upgrade.control.ICheckVersionListener;
import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.UpdateConfiguration;
import cn.dradaria.upgrade.model.UpdateException;
import cn.dradaria.upgrade.utils.Downloader;
import cn.dradaria.upgrade.utils.MD5Util;
import cn.dradaria.upgrade.utils.UpdatePathManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The app update against the replacement update server (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final String APP_NAME = "MusicApp";

    private Application mApp;
    /**
     * JUnit makes a new instance per test, so these references start empty each time and a result
     * from one test can't satisfy another's waitFor.
     */
    private final AtomicReference<CheckResult> mNewVersion = new AtomicReference<CheckResult>();
    private final AtomicReference<CheckResult> mUpToDate = new AtomicReference<CheckResult>();
    private final AtomicReference<UpdateException> mDownloadError = new AtomicReference<UpdateException>();

    /**
     * Check errors are dropped. A failing check shows only as the awaited result never arriving.
     */
    private final ICheckVersionListener mCheckListener = new ICheckVersionListener() {
        @Override
        public void hasNewVersion(CheckResult newVersion, boolean force, String updateInfo) {
            mNewVersion.set(newVersion);
        }

        @Override
        public void noNewVersion(CheckResult last) {
            mUpToDate.set(last);
        }

        @Override
        public void onError(UpdateException e) {
        }
    };

    /**
     * Only errors are recorded; the wrong-checksum test waits on this one.
     */
    private final DownloadApkListener mDownloadListener = new DownloadApkListener() {
        public void downloadStart() {
        }

        public void downloadPause() {
        }

        public void downloadRepeat() {
        }

        public void downloadComplete() {
        }

        public void downloadProgress(int progerss) {
        }

        public void downloadError(UpdateException updateException) {
            mDownloadError.set(updateException);
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Downloader.INSTANCE.init(mApp); // as MusicApp does
        // Android's package manager gives the app's icon; Robolectric's only one it was given
        shadowOf(mApp.getPackageManager()).setApplicationIcon(mApp.getPackageName(),
                mApp.getDrawable(mApp.getApplicationInfo().icon));
    }

    @After
    public void tearDown() {
        // UpdateManager is one shared instance, so the listener given to getVersion is removed
        // here; otherwise it would keep receiving results in later tests.
        UpdateManager.getInstance().removeCheckVersionListener(mCheckListener);
    }

    @Test
    public void newerVersionIsFoundDownloadedCheckedAndInstalled() throws Exception {
        // The test expects the server's release to be newer than the installed version code.
        CheckResult result = check(installedVersionCode());
        assertEquals("1.1", result.getVersion());
        assertEquals("Faster library scan; the sleep timer keeps its time after a restart.", result.getHistory());

        ServiceController<DownloadService> service = download(result);
        // Waits until any activity has been started; the only one expected is the installer.
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        File apk = new File(apkPath());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // Both checksums are lowered, so hex digits in either case compare equal.
        assertEquals(result.getChecksum_new().toLowerCase(), MD5Util.getFileMD5(apk.getPath()).toLowerCase());
        // the service reports the finished download to the server, then stops
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sameVersionAsTheReleaseIsUpToDate() throws Exception {
        setUpConfiguration(2); // the release in update-release.properties is version code 2
        UpdateManager.getInstance().getVersion(mApp, mCheckListener);
        waitFor(() -> mUpToDate.get() != null);
        assertFalse(mUpToDate.get().isUpdated());
        assertNull(mNewVersion.get());
    }

    @Test
    public void downloadWithWrongChecksumIsDeletedAndNotInstalled() throws Exception {
        CheckResult result = check(installedVersionCode());
        // Only the expected checksum changes; the served file is the one the first test installs.
        // The outcome therefore depends only on the comparison after the download.
        result.setChecksum_new("00000000000000000000000000000000");

        download(result);
        waitFor(() -> mDownloadError.get() != null);
        // apkPath is where the download is written, as the first test shows by installing from it.
        assertFalse(new File(apkPath()).exists());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    private int installedVersionCode() throws Exception {
        // Flag 0 asks for no extra package data; only versionCode is read.
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        return info.versionCode;
    }

    /** The configuration the home screen builds, with the given installed version code. */
    private void setUpConfiguration(int versionCode) throws Exception {
        // Each call rebuilds the configuration and hands it, with what UpdateServer.start returns,
        // to the shared manager. The version code of the latest call is the one checked.
        UpdateConfiguration.Builder builder = new UpdateConfiguration.Builder()
                .setAllowMobileNetwork(true)
                .setPackageName(mApp.getPackageName())
                .setShowNotification(true)
                .setSlientDownload(false)
                .setIcon(cn.dradaria.music.preset.R.drawable.about_app)
                .setNotificationTitle("update")
                .setAppName(APP_NAME)
                .setVersionCode(versionCode)
                .setSlientInstall(false);
        UpdateManager.getInstance().setUpdateConfiguration(
                UpdateConfiguration.Builder.getConfiguration(builder), UpdateServer.start());
    }

    private CheckResult check(int versionCode) throws Exception {
        setUpConfiguration(versionCode);
        UpdateManager.getInstance().getVersion(mApp, mCheckListener);
        waitFor(() -> mNewVersion.get() != null);
        return mNewVersion.get();
    }

    /** Taps "update": the manager starts DownloadService, which runs here under Robolectric. */
    private ServiceController<DownloadService> download(CheckResult result) {
        UpdateManager.getInstance().startApkDownload(mApp, result, mDownloadListener);
        // Robolectric records startService instead of running the service, so the test takes the
        // intent and builds the service itself. create then startCommand(0, 1) imitates the system
        // delivering it with start id 1.
        Intent intent = shadowOf(mApp).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private String apkPath() {
        // The cache directory for APP_NAME, with APP_NAME as the file name.
        return UpdatePathManager.getInstance(mApp).getCachePath(APP_NAME) + APP_NAME;
    }

}
