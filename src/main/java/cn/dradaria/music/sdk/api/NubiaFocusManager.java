/*
 * Abstract API for focus entries. getInstance returns the factory's cached instance, and
 * getFocusList reports an ArrayList of FocusEntry to the listener with the request's task id.
 * clean takes a listener of the same type.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.FocusEntry;

import java.util.ArrayList;

public abstract class NubiaFocusManager {

	public interface INubiaFocusListener {
		public void onGetFocusList(int taskId, ArrayList<FocusEntry> focusEntrys);
	}
	
	public static NubiaFocusManager getInstance(Context context) throws Exception {
		synchronized (NubiaFocusManager.class) {
			Object manager = NubiaManagerFactory.createManager(context, NubiaManagerFactory.FOCUS_MANAGER);
			if (manager == null || !(manager instanceof NubiaFocusManager)) {
				throw new Exception("failed to create NubiaFocusManager");
			}
			return (NubiaFocusManager) manager;
		}
	}

	public abstract Task getFocusList(Context context, INubiaFocusListener listener);

	public abstract void clean(INubiaFocusListener listener);
}
