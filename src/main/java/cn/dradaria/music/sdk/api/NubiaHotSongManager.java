/*
 * Abstract API for recommended songs, with its instance cached by the factory.
 * getRecommendSongsSync takes only a listener, which later receives the MusicEntry list and the
 * task id.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;

import java.util.List;

public abstract class NubiaHotSongManager {
	/**
	 * Protected for subclasses; nothing here assigns it.
	 */
	protected Context mContext;

	public interface IHotSongListener {
		void onGetMusicEntry(List<MusicEntry> list, int taskId);
	}

	public static NubiaHotSongManager getInstance(Context context) throws Exception {
		synchronized (NubiaHotSongManager.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.HOTSONG_MANAGER);
			if (manager == null || !(manager instanceof NubiaHotSongManager)) {
				throw new Exception("create NubiaHotSongManager failed");
			}
			return (NubiaHotSongManager) manager;
		}
	}
	public abstract Task getRecommendSongsSync(IHotSongListener listener);
}
