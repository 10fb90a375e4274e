/*
 * Lazily built singleton for the upgrade calls. Each public method packs its arguments into
 * RequestParameters, wraps the token in a UserData, and passes both, with a URL from FusionCode,
 * to the shared VolleyApi's requestGet. Replies and failures reach the given IRequestListener
 * through VolleyApi's dispatchers.
 */
package cn.dradaria.upgrade.control.http.request;

import android.content.Context;

import cn.dradaria.upgrade.control.http.IRequestListener;
import cn.dradaria.upgrade.control.http.RequestParameters;
import cn.dradaria.upgrade.control.http.UserData;
import cn.dradaria.upgrade.utils.FusionCode;

/**
 * Entry point for upgrade server calls. All calls share one VolleyApi, and with it one Volley
 * request queue.
 */
public class RequestManager {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile RequestManager mInstance;
    private IApi mApi;
    private VolleyApi mVolleyApi;

    private RequestManager() {

    }

    /**
     * synchronized so two threads cannot each build a queue. The first caller's application
     * context, or the context itself when that is null, backs the queue from then on.
     */
    private synchronized VolleyApi getVolleyApi(Context context) {
        if (mVolleyApi == null) {
            Context appContext = context.getApplicationContext();
            mVolleyApi = new VolleyApi(appContext != null ? appContext : context);
        }
        return mVolleyApi;
    }

    public static RequestManager getInstance() {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from creating two managers.
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null) {
                    mInstance = new RequestManager();
                }
            }
        }
        return mInstance;
    }
    
    /**
     *检查更新
     *
     */
    public void checkVersion(Context context,String packageName, int versionCode,String checkSum,String token, IRequestListener requestListener) {
        RequestParameters parameters = new RequestParameters();
        parameters.add("package", packageName);
        parameters.add("version_code", versionCode);
        parameters.add("check_sum", checkSum);
        getVolleyApi(context).requestGet(context, FusionCode.getCheckVersionUrl(), new UserData(token), parameters, requestListener);
    }
    
    /**
     *获取更新
     *
     */
    public void getVersion(Context context,String packageName, int versionCode,String checkSum,String token, IRequestListener requestListener) {
        // Same parameters as checkVersion; only the FusionCode URL differs.
        RequestParameters parameters = new RequestParameters();
        parameters.add("package", packageName);
        parameters.add("version_code", versionCode);
        parameters.add("check_sum", checkSum);
        getVolleyApi(context).requestGet(context, FusionCode.getGetNewVersionUrl(), new UserData(token), parameters, requestListener);
    }

    /**
     *完成下载
     *
     */
    public void finishDownload(Context context,String update_id,String token, IRequestListener requestListener) {
        // Only update_id is sent; the package and version are not needed to report a finished
        // download.
        RequestParameters parameters = new RequestParameters();
        parameters.add("update_id", update_id);
        getVolleyApi(context).requestGet(context, FusionCode.getFinishUpdateUrl(), new UserData(token), parameters, requestListener);
    }

    /**
     *获取强制更新列表
     *
     */
    public void getForeceList(Context context,String packageName,String token, IRequestListener requestListener) {
        RequestParameters parameters = new RequestParameters();
        parameters.add("package", packageName);
        getVolleyApi(context).requestGet(context, FusionCode.getForceList(), new UserData(token), parameters, requestListener);
    }
}
