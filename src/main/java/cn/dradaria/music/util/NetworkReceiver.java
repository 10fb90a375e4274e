/*
 * Handles system connectivity-change broadcasts and turns them into two app-level actions. On each
 * change it reads the active network. When that network is connected it initialises SDKUtils and
 * broadcasts NETWORK_CONNECTED; otherwise it broadcasts NETWORK_DISCONNECTED, so other components
 * need only listen for these actions.
 */
package cn.dradaria.music.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.dradaria.music.adapter.util.SDKUtils;

public class NetworkReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkReceiver";

	/**
	 * Action strings of the relayed broadcasts; listeners must register for these exact values.
	 */
	public static final String NETWORK_DISCONNECTED = "preset.network_disconnected";
	public static final String NETWORK_CONNECTED = "preset.newwork_connected";

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		BeanLog.d(TAG, "broadcast onReceive");
		// Any other action delivered to this receiver is ignored.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			BeanLog.d(TAG, "connect");
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (null != networkInfo && networkInfo.isConnected()) {
				BeanLog.d(TAG, "type:" + networkInfo.getTypeName());
				// The SDK is initialised before the connected broadcast goes out, so listeners
				// reacting to it run after initialisation.
				SDKUtils.initSDK(context);
				Intent intent2 = new Intent();
				intent2.setAction(NETWORK_CONNECTED);
				context.sendBroadcast(intent2);
				BeanLog.d(TAG, "" + context.getClass().getSimpleName());
			} else {
				Intent intent2 = new Intent();
				intent2.setAction(NETWORK_DISCONNECTED);
				context.sendBroadcast(intent2);
			}
		}
	}

}
