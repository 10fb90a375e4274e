/*
 * Abstract topic API from the factory cache. getTopicAsync takes a topic id and reports the
 * MusicEntry list with its task id to ITopicListener. onGetTopicList instead carries a list of
 * lists and no task id.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;

import java.util.List;

public abstract class NubiaTopicManager {
	/**
	 * Protected for subclasses; nothing in this class assigns either field.
	 */
	protected ITopicListener mListener;
	protected Context mContext;

	public interface ITopicListener {

		void onGetTopic(List<MusicEntry> list, int taskId);
		
		void onGetTopicList(List<List<MusicEntry>> list);
	}

	public static NubiaTopicManager getInstance(Context context) throws Exception {
		synchronized (NubiaTopicManager.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.TOPIC_MANAGER);
			if (manager == null || !(manager instanceof NubiaTopicManager)) {
				throw new Exception("create NubiaTopicManager failed");
			}
			return (NubiaTopicManager) manager;
		}
	}
	
	public abstract Task getTopicAsync(String topicId, ITopicListener listener);
}
