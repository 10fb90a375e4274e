/*
 * Answers connectivity questions from Android's ConnectivityManager and, for roaming,
 * TelephonyManager. Each static method fetches the connectivity service from the given Context on
 * every call, so nothing is cached between calls and the log tag is the only other shared state.
 * The scanning checks walk every NetworkInfo from getAllNetworkInfo() and return true on the first
 * match. They return false when the manager or the array is null. The type-specific checks ask for
 * the mobile or Wi-Fi NetworkInfo directly and declare Exception, so callers must handle it.
 */
package cn.dradaria.music.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class NetworkHelper {

    public static Uri uri = Uri.parse("content://telephony/carriers");

    private static String LOG_TAG = "NetWorkHelper";

    /**
     * True as soon as any reported network is available, meaning it could be used, even if it is
     * not yet connected. A null manager, a null array or an empty array all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            BeanLog.e(LOG_TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo[] infoList = conMgr.getAllNetworkInfo();
            if (infoList != null) {

                for (int i = 0; i < infoList.length; i++) {
                    if (infoList[i].isAvailable()) {
                        BeanLog.d(LOG_TAG, "network is available");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isNetworkAvailable but stricter: a network that is available but still setting
     * up its link does not count here.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            BeanLog.e(LOG_TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo[] infoList = conMgr.getAllNetworkInfo();
            if (infoList != null) {

                for (int i = 0; i < infoList.length; i++) {
                    if (infoList[i].isConnected()) {
                        BeanLog.d(LOG_TAG, "network is isConnected");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the same condition as isNetworkConnected through getState() == CONNECTED, without
     * logging; a null manager or list gives false.
     */
    public static boolean checkNetState(Context context){
        boolean netstate = false;
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectManager != null){
            NetworkInfo[] infoList = connectManager.getAllNetworkInfo();
            if(infoList != null){
                for(int i = 0; i < infoList.length; i++) {
                    if(infoList[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return netstate;
    }

    /**
     * Roaming is only reported for the active network, and only when that network is of mobile
     * type. With Wi-Fi active this returns false even if the cellular side is roaming.
     */
    public static boolean isNetworkRoaming(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            BeanLog.w(LOG_TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // A null TelephonyManager is treated as not roaming rather than failing.
                if (tm != null && tm.isNetworkRoaming()) {
                    BeanLog.d(LOG_TAG, "network is roaming");
                    return true;
                } else {
                    BeanLog.d(LOG_TAG, "network is not roaming");
                }
            } else {
                BeanLog.d(LOG_TAG, "not using mobile network");
            }
        }
        return false;
    }

    /**
     * True while the mobile network is connected or still connecting; the local variable only
     * mirrors the returned value.
     */
    public static boolean isMobileDataEnable(Context context) throws Exception {
        boolean isMobileDataEnable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return isMobileDataEnable = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
    }

    /**
     * Wi-Fi counterpart of isMobileDataEnable that also accepts a connection still being set up.
     */
    public static boolean isWifiDataEnable(Context context) throws Exception {
        boolean isWifiDataEnable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        isWifiDataEnable = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        return isWifiDataEnable;
    }

    /**
     * Stricter than isWifiDataEnable: true only once Wi-Fi is fully connected, not while
     * connecting.
     */
    public static boolean isWifiConnected(Context context) throws Exception {
        boolean isWifiDataEnable = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return isWifiDataEnable = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Looks only at the active, default network. No active network gives false, and so does one
     * that exists but is not yet connected.
     */
    public static boolean isDefaultDataEnabled(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo != null
                && activeNetInfo.isConnected())
            return true;
        return false;
    }
}
