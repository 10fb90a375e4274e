/*
 * Abstract radio API from the factory cache. getRadioTypeAsync reports radio categories as a map
 * from a String key to lists of RadioEntry. getRadioAsync takes a RadioEntry with page and
 * pageSize and reports a MusicEntry list.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.RadioEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class NubiaRadioManager {

	public interface INubiaRadioListener {
		/**
		 * The int on this callback is named RadioId rather than taskId.
		 */
		public void onGetRadio(List<MusicEntry> musicEntry, int RadioId);

		public void onGetRadioType(
				HashMap<String, ArrayList<RadioEntry>> radioEntry, int status);
	}

	public static NubiaRadioManager getInstance(Context context) throws Exception {
		synchronized (NubiaRadioManager.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.RADIO_MANAGER);
			if (manager == null || !(manager instanceof NubiaRadioManager)) {
				throw new Exception("create NubiaRadioManager failed");
			}
			return (NubiaRadioManager) manager;
		}
	}

	public abstract Task getRadioAsync(RadioEntry radioEntry, int page, int pageSize, INubiaRadioListener listener);

	public abstract Task getRadioTypeAsync(INubiaRadioListener listener);

	public abstract void clean(INubiaRadioListener listener);
}
