/*
 * Holds one lazily created instance with a single Gson object and decides whether a Xiami API
 * response carries usable data.
 */
package cn.dradaria.music.sdk.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class XiamiRequestManager {
	private Gson mGson;
	private static volatile XiamiRequestManager sManager = null;

	/**
	 * The volatile field lets later calls return without locking, and the second check inside the
	 * lock stops two threads from creating two instances.
	 */
	public static XiamiRequestManager getInstance() {
		if (sManager != null) {
			return sManager;
		}
		synchronized (XiamiRequestManager.class) {
			if (sManager == null) {
				sManager = new XiamiRequestManager();
			}
		}
		return sManager;
	}

	private XiamiRequestManager() {
		mGson = new Gson();
	}

	public Gson getGson() {
		return mGson;
	}

	/**
	 * Valid only when state is 0 and data is present and not JSON null.
	 */
	public boolean isResponseValid(XiamiApiResponse response) {
		if ((response == null) || response.getState() != 0) {
			return false;
		}

		JsonElement data = response.getData();
		return data != null && !data.isJsonNull();
	}
}
