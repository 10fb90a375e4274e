/*
 * Loads a topic's songs by treating the topic id as a collect id. doInBackound fetches that
 * collect's detail and converts its songs to MusicEntry. onPost passes the list to the listener
 * with status 0, or passes null with status 1 on a zero error code or a null or empty list.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.OnlineCollect;

import java.util.ArrayList;

public class XiamiTopicManager extends NubiaTopicManager {

	private XiamiParseManager mParseManager;
	
	public XiamiTopicManager(Context context){
		if (mParseManager == null){
			mParseManager = XiamiParseManager.getInstance(context);
		}
	}
	
	@Override
	public Task getTopicAsync(final String topicId, final ITopicListener listener) {
		Task task = new Task(){
			
			@Override
			public void onPost(Object result, int errorCode) {
				ArrayList<MusicEntry> list = (ArrayList<MusicEntry>) result;
				if ((errorCode == 0) || (list == null) || (1 > list.size())){
					listener.onGetTopic(null, 1);
				}else{
					listener.onGetTopic(list, 0);
				}
			}
			
			@Override
			public Object doInBackound() {
				// topicId must be a decimal long, or Long.valueOf throws NumberFormatException
				// inside the task.
				OnlineCollect collect = mParseManager.getCollectDetailSync(Long.valueOf(topicId), false);
				ArrayList<MusicEntry> entryList = XiamiUtilsNew.parseSongList(mParseManager.parseSongList(collect));
				return entryList;
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}
}
