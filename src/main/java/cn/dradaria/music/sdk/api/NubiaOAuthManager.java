/*
 * Abstract authorization API. getInstance returns the factory-cached instance, and authorize takes
 * a context.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public abstract class NubiaOAuthManager {

	public static NubiaOAuthManager getInstance(Context context) throws Exception {
		synchronized (NubiaOAuthManager.class) {
			// The factory builds this manager without a context, but context must still be
			// non-null here because getApplicationContext is called on it.
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.OAUTH_MANAGER);
			if (manager == null || !(manager instanceof NubiaOAuthManager)) {
				throw new Exception("failed to create NubiaOAuthManager");
			}
			return (NubiaOAuthManager) manager;
		}
	}
	
	public abstract void authorize(Context context);
}
