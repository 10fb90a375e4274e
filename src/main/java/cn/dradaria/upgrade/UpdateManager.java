/*
 * Singleton that asks a server whether a newer build of the host app exists, then downloads or
 * installs it. checkVersion and getVersion hash the installed APK, register the listener and send
 * a tagged request; mRequestListener parses the reply and posts it to UpdateHandler, which stores
 * mCheckResult and calls notifyCheckResult. When the reply reports an update, a force-list request
 * follows, and its reply may mark the result forced before notifyCheckResultSuccess tells every
 * listener whether a matching APK already sits in the cache. startApkDownload installs that cached
 * APK or hands off to DownloadService; setUpdateConfiguration must come before any of these calls,
 * since they all read the configuration.
 */
package cn.dradaria.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.upgrade.control.DownloadService;
import cn.dradaria.upgrade.control.ICheckVersionListener;
import cn.dradaria.upgrade.control.http.IRequestListener;
import cn.dradaria.upgrade.control.http.RequestException;
import cn.dradaria.upgrade.control.http.request.RequestManager;
import cn.dradaria.upgrade.control.installer.ApkUtils;
import cn.dradaria.upgrade.model.CheckResult;
import cn.dradaria.upgrade.model.CheckResultParser;
import cn.dradaria.upgrade.model.ForceUpdateListParser;
import cn.dradaria.upgrade.model.ForceUpdateVersion;
import cn.dradaria.upgrade.model.UpdateConfiguration;
import cn.dradaria.upgrade.model.UpdateException;
import cn.dradaria.upgrade.utils.FusionCode;
import cn.dradaria.upgrade.utils.MD5Util;
import cn.dradaria.upgrade.utils.ULog;
import cn.dradaria.upgrade.utils.UpdatePathManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class UpdateManager {

    // 检查版本请求
    private static final String CHECK_VERSON_REQUEST = "check_version_request";

    // 获取版本请求
    private static final String GET_VERSON_REQUEST = "get_version_request";

    // 发布版本下载请求
    private static final String RELEASW_DOWNLOAD_REQUEST = "finish_do";

    // 检查版本结果通知信号量
    private static final int MSG_CHECK_RESULT = 1;

    // 获取版本结果通知信号量
    private static final int MSG_GET_RESULT = 2;

    /**
     * Tag for the force-update list request; unlike the other tags, this request is issued only
     * internally, after a reply reports an update.
     */
    private static final String GET_FORCELIST_REQUEST = "get_force_list";

    // 单例
    private UpdateManager() {
    }

    /**
     * The instance is created on the first getInstance call, on whichever thread makes it, and the
     * Handler built in the initializer block is created with it.
     */
    static final class InstanceHolder {
        private static UpdateManager instance = new UpdateManager();
    }

    // 持有一个注册监听器的容器
    private HashSet<ICheckVersionListener> mCheckVersionListeners = new HashSet<ICheckVersionListener>();

    // 更新配置信息模型
    private UpdateConfiguration mUpdateConfiguration;

    // 版本检查结果
    private CheckResult mCheckResult;

    // Handler 处理查询更新逻辑
    private Handler mHandler;

    // 标识文件下载的地址
    private String mDownLoadFilePath;

    /**
     * Context from the latest checkVersion, getVersion or startApkDownload call; installing, the
     * Wi-Fi check and the cache path all use it, so one of those calls must come first.
     */
    private Context mContext;

    // 获取实例方法
    public static UpdateManager getInstance() {
        return InstanceHolder.instance;
    }

    {
        // A no-argument Handler binds to the Looper of the constructing thread, so posted replies
        // are handled on that thread; building the singleton on a thread without a Looper fails.
        mHandler = new UpdateHandler();
    }

    // 设置配置信息
    public void setUpdateConfiguration(UpdateConfiguration updateConfiguration) {
        this.mUpdateConfiguration = updateConfiguration;
    }

    // 设置配置信息并且设置是否debug模式
    public void setUpdateConfiguration(
            UpdateConfiguration updateConfiguration, boolean debug) {
        this.mUpdateConfiguration = updateConfiguration;
        // Same as the one-argument form, plus the debug switch passed to FusionCode.
        FusionCode.setDebug(debug);
    }

    // 设置配置信息
    public void setUpdateConfiguration(
            UpdateConfiguration updateConfiguration, String domain) {
        this.mUpdateConfiguration = updateConfiguration;
        FusionCode.setDomain(domain);

    }

    // 查询版本方法
    public void checkVersion(Context context, ICheckVersionListener listener) {
        ULog.e("checkVersion ");
        mContext = context;

        // The hash of the installed APK file is sent with the request; if the package lookup
        // fails, md5 stays null and the request is sent anyway.
        String md5 = null;
        try {
            md5 = MD5Util.getFileMD5(
                    mContext.getPackageManager().getApplicationInfo(
                            mContext.getPackageName(), 0).sourceDir)
                    .toLowerCase();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ULog.e("check_sum " + md5);
        ULog.e("url " + FusionCode.getCheckVersionUrl());
        // The set ignores a listener that is already registered, so repeated checks with one
        // listener notify it once per reply.
        mCheckVersionListeners.add(listener);
        // The reply comes back to mRequestListener tagged CHECK_VERSON_REQUEST; the configured
        // package name and version code identify this build to the server.
        RequestManager.getInstance().checkVersion(mContext,
                mUpdateConfiguration.getPackageName(),
                mUpdateConfiguration.getVersioncode(), md5, CHECK_VERSON_REQUEST, mRequestListener);

    }

    /**
     * Same flow as checkVersion but tagged GET_VERSON_REQUEST, so UpdateHandler may also start a
     * silent download when the reply reports an update.
     */
    public void getVersion(Context context, ICheckVersionListener listener) {
        ULog.e("getVersion ");
        mContext = context;

        String md5 = null;
        try {
            md5 = MD5Util.getFileMD5(
                    mContext.getPackageManager().getApplicationInfo(
                            mContext.getPackageName(), 0).sourceDir)
                    .toLowerCase();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCheckVersionListeners.add(listener);
        RequestManager.getInstance().getVersion(mContext,
                mUpdateConfiguration.getPackageName(),
                mUpdateConfiguration.getVersioncode(), md5, GET_VERSON_REQUEST, mRequestListener);

    }

    /**
     * Called only from notifyCheckResult once a reply reports an update; its reply or its error
     * completes the notification in mRequestListener.
     */
    private void getForceUpdateList(Context context) {
        RequestManager.getInstance().getForeceList(context,
                mUpdateConfiguration.getPackageName(),
                GET_FORCELIST_REQUEST, mRequestListener);
    }

    // 释放下载
    public void releaseDownload(Context context, String uid) {
        // The reply comes back tagged RELEASW_DOWNLOAD_REQUEST, a tag that neither onError nor
        // onComplete acts on.
        RequestManager.getInstance().finishDownload(context, uid,
                RELEASW_DOWNLOAD_REQUEST, mRequestListener);
    }

    // 释放当前检查结果对应的下载
    public void releaseDownload(Context context) {
        // Reads mCheckResult, which is set only after a check or get reply has been handled, so
        // call this only after a result has arrived.
        if (mCheckResult.getUpdate_uid() != null) {
            releaseDownload(context, mCheckResult.getUpdate_uid());
        }
    }

    // 删除所有的监听器
    public void removeAllCheckVersionListener() {
        mCheckVersionListeners.clear();
    }

    // 删除指定的监听器
    public void removeCheckVersionListener(ICheckVersionListener listener) {
        Iterator<ICheckVersionListener> iterator = null;
        synchronized (mCheckVersionListeners) {
            iterator = mCheckVersionListeners.iterator();
            while (iterator.hasNext()) {
                ICheckVersionListener lis = iterator.next();
                // Matches by reference, not equals, and removes at most one entry before stopping.
                if (lis == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    // 网络请求回调
    IRequestListener mRequestListener = new IRequestListener() {
        @Override
        public void onError(RequestException requestException, String tag) {
            ULog.e("onError " + tag + " e=" + requestException.getMessage());
            // A failed check or get is posted with no payload, so UpdateHandler passes a null
            // parser on and each listener receives onError with code 10000.
            if (tag.equals(CHECK_VERSON_REQUEST)) {
                mHandler.obtainMessage(MSG_CHECK_RESULT).sendToTarget();
            }
            if (tag.equals(GET_VERSON_REQUEST)) {
                mHandler.obtainMessage(MSG_GET_RESULT).sendToTarget();
            }

            // A failed force-list fetch still reports the update, with the force flag left as the
            // check reply set it.
            if (tag.equals(GET_FORCELIST_REQUEST)) {
                notifyCheckResultSuccess(mCheckResult);
            }

        }

        @Override
        public void onComplete(String data, String tag) {
            ULog.e("onComplete " + tag + " data " + data);
            // Parsing happens here before posting; the Handler receives the parser through
            // msg.obj.
            if (tag.equals(CHECK_VERSON_REQUEST)) {
                CheckResultParser checkResultParser = new CheckResultParser();
                checkResultParser.parseData(data);
                Message msg = mHandler.obtainMessage(MSG_CHECK_RESULT);
                msg.obj = checkResultParser;
                msg.sendToTarget();
            }

            if (tag.equals(GET_VERSON_REQUEST)) {
                CheckResultParser checkResultParser = new CheckResultParser();
                checkResultParser.parseData(data);
                Message msg = mHandler.obtainMessage(MSG_GET_RESULT);
                msg.obj = checkResultParser;
                msg.sendToTarget();

            }
            // Force-list reply: each one replaces mForeceList with the newly parsed list before
            // matching.
            if (tag.equals(GET_FORCELIST_REQUEST)) {
                ULog.e("onComplete " + tag);
                ForceUpdateListParser checkForceListParser = new ForceUpdateListParser();
                checkForceListParser.parseData(data);
                mForeceList = checkForceListParser.getResult();
                // A null or empty list, or no stored result, leaves the force flag unchanged;
                // listeners are still notified below.
                if (mForeceList != null &&mForeceList.size() > 0 && mCheckResult != null) {
                    int size = mForeceList.size();
                    for (int i = 0; i < size; i++) {
                        ForceUpdateVersion updateVersion = mForeceList.get(i);
                        // Matching uses the configured version code; for example, with entries 12
                        // and 15 and a configured code of 15, the second entry matches, force is
                        // set and the loop stops.
                        if (mUpdateConfiguration.getVersioncode() == updateVersion
                                .getVersionCode()) {
                            mCheckResult.setForce(true);
                            break;
                        }
                    }
                }
                notifyCheckResultSuccess(mCheckResult);
            }
        }

        @Override
        public void onStart(String tag) {

        }

        @Override
        public void onProgress(float progress, String tag) {

        }
    };

    /**
     * Decides the outcome of a check or get reply: an error or a no-update result goes straight to
     * each listener, while an update holds notification back until the force list has been
     * fetched.
     */
    private void notifyCheckResult(CheckResultParser checkResultParser) {
        Iterator<ICheckVersionListener> iterator = mCheckVersionListeners
                .iterator();

        if (checkResultParser == null
                || !((CheckResult) checkResultParser.getResult()).isUpdated()) {
            while (iterator.hasNext()) {
                ICheckVersionListener checkVersionListener = iterator.next();
                if (checkVersionListener != null) {
                    if (checkResultParser == null) {
                        // A null parser means the request failed; every listener then receives
                        // code 10000.
                        UpdateException upe = new UpdateException(10000);
                        checkVersionListener.onError(upe);
                    } else {
                        CheckResult checkResult = (CheckResult) checkResultParser
                                .getResult();
                        if (!checkResult.isUpdated())
                    checkVersionListener.noNewVersion(checkResult);
                    }
                }
            }
        } else {
            // Listeners get no callback here; notifyCheckResultSuccess calls them once the
            // force-list request answers or fails.
            getForceUpdateList(mContext);
        }
    }
    /**
     * Final notification for a result; for an update it also checks the cache for each listener,
     * and isNewVersionApkExist sets mDownLoadFilePath before it is passed along.
     */
    private void notifyCheckResultSuccess(CheckResult checkResult) {
        ULog.e("notifyCheckResultSuccess");
        Iterator<ICheckVersionListener> iterator = mCheckVersionListeners
                .iterator();
        while (iterator.hasNext()) {
            ICheckVersionListener checkVersionListener = iterator.next();
            if (checkVersionListener != null) {
                ULog.e("notifyCheckResult ");
                if (checkResult.isUpdated()) {
                    // Runs once per listener, so a cached APK with a different version is deleted
                    // on the first pass and reported as absent to every listener.
                    if (isNewVersionApkExist(checkResult, mUpdateConfiguration)) {
                        checkVersionListener.hasNewVersion(checkResult, true,
                                mDownLoadFilePath);
                    } else {
                        checkVersionListener.hasNewVersion(checkResult, false,
                                null);
                    }
                } else {
                    checkVersionListener.noNewVersion(checkResult);
                }
            }
        }

    }

    /**
     * Handles posted messages on the Looper bound at construction, so mCheckResult is replaced and
     * notifyCheckResult runs on that thread.
     */
    private class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_RESULT: {
                    CheckResultParser checkResultParser = (CheckResultParser) msg.obj;
                    // A null parser (request error) keeps the previous mCheckResult.
                    if (checkResultParser != null) {
                        mCheckResult = (CheckResult) checkResultParser.getResult();
                    }
                    notifyCheckResult(checkResultParser);

                    break;
                }
                case MSG_GET_RESULT: {
                    CheckResultParser checkResultParser = (CheckResultParser) msg.obj;
                    // Unlike MSG_CHECK_RESULT, listeners are notified before mCheckResult is
                    // replaced with this reply.
                    notifyCheckResult(checkResultParser);
                    if (checkResultParser != null) {
                        mCheckResult = (CheckResult) checkResultParser
                                .getResult();
                        // A silent download needs the configuration flag, an update in the reply
                        // and an active Wi-Fi network; it is also skipped when the cache already
                        // holds the matching APK.
                        if (mUpdateConfiguration.isSlientDownload()
                                && mCheckResult.isUpdated() && isWifiConnected(mContext)) {
                            ULog.e("slient dowload");
                            if (!isNewVersionApkExist(mCheckResult,
                                    mUpdateConfiguration)) {
                                DownloadService
                                        .startDownloadOperation(
                                                mContext,
                                                mCheckResult,
                                                mUpdateConfiguration);
                            }

                        }
                    }

                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Opens the system package installer on the file and returns silently if the file is missing;
     * checkLocalApk has to run first because it sets mFile.
     */
    public void installApk(String path) {
        if (!checkLocalApk(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required because mContext may be an application context rather
        // than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(mFile),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    private File mFile;

    private boolean checkLocalApk(String path) {
        mFile = new File(path);
        return mFile.exists();
    }

    /**
     * Entry point for a download the user starts: a matching cached APK is installed instead,
     * otherwise DownloadService fetches it and reports to the listener.
     */
    public void startApkDownload(Context context, CheckResult checkResult,
                                 DownloadApkListener downloadApkListener) {
        // The installer is later started from this application context, which outlives the caller.
        mContext = context.getApplicationContext();
        if (installIfVersionExist(checkResult)) {

        } else {
            DownloadService.startDownloadOperation(context, checkResult,
                    mUpdateConfiguration, downloadApkListener);
        }
    }

    /**
     * Returns true whenever a cached APK matches the result, whether or not an install was
     * launched, so the caller does not download it again.
     */
    private boolean installIfVersionExist(CheckResult mCheckResult) {
        if (isNewVersionApkExist(mCheckResult, mUpdateConfiguration)) {
            if (mUpdateConfiguration.isSlientInstaller()) {
                // mDownLoadFilePath was just set by isNewVersionApkExist; if the file is gone by
                // now, nothing is installed.
                if (!checkLocalApk(mDownLoadFilePath)) {
                    return true;
                } else {
                    ApkUtils.slientInstall(mContext, mDownLoadFilePath,
                            mUpdateConfiguration.getAppName(),
                            mUpdateConfiguration.getPackageName());
                    return true;
                }
            } else {
                ULog.e("installApk mDownloadApkPath: " + mDownLoadFilePath);
                installApk(mDownLoadFilePath);
                return true;
            }

        }
        return false;
    }

    /**
     * True only when the active network is Wi-Fi; having no active network counts as false.
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * True if any network reported by ConnectivityManager is connected, whatever its type.
     */
    @SuppressWarnings("unused")
    private boolean isNetworkActive(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {
            NetworkInfo[] info = mgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the cache for an APK whose version name matches the result and, as a side effect,
     * sets mDownLoadFilePath, which notifyCheckResultSuccess and installIfVersionExist read
     * afterwards.
     */
    private boolean isNewVersionApkExist(CheckResult mCheckResult,
                                         UpdateConfiguration UpdateConfiguration) {
        ULog.e("update", "isNewVersionApkExist:");
        // Returns before mDownLoadFilePath is set, so the path from an earlier call stays in
        // place.
        if (UpdateConfiguration == null || mCheckResult == null) {
            return false;
        }

        // 下载文件路径：缓存目录 + 应用名
        mDownLoadFilePath = UpdatePathManager.getInstance(mContext)
                .getCachePath(mUpdateConfiguration.getAppName())
                + mUpdateConfiguration.getAppName();
        ULog.e("mDownloadFilePath " + mDownLoadFilePath);
        if (isFileExist(mDownLoadFilePath)) {

            PackageManager pm = mContext.getPackageManager();
            // Reads the version from the archive itself; a file that cannot be parsed gives null
            // info and counts as not matching.
            PackageInfo info = pm.getPackageArchiveInfo(mDownLoadFilePath,
                    PackageManager.GET_ACTIVITIES);
            boolean versionExist = false;
            if (info != null) {
                versionExist = info.versionName.equals(mCheckResult
                        .getVersion());
            }

            ULog.e("version exist " + versionExist);

            // A file that does not match is deleted; for example, a cached 1.2 checked against a
            // server version of 1.3 is removed and false is returned.
            if (!versionExist) {
                // delete the downloaded file
                File downloadedFile = new File(mDownLoadFilePath);
                downloadedFile.delete();
            }

            return versionExist;
        } else {
            return false;
        }
    }

    private boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Last parsed force-update list; it is replaced on each force-list reply and read only while
     * that reply is handled.
     */
    private ArrayList<ForceUpdateVersion> mForeceList = new ArrayList<ForceUpdateVersion>();

}
