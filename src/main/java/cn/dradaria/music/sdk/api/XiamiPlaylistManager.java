/*
 * Serves playlist requests from Xiami collect data by wrapping blocking parse-manager calls in
 * Task objects that are submitted to TaskManager and returned to the caller. doInBackound fetches
 * collects or songs and converts them into plain entries. onPost then reports them to the listener
 * with status 0, or with status 1 and null when the error code is 0 or nothing came back. Tag
 * lists and recommendations are not served here: those methods return null and submit nothing.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.entities.OnlineCollect;

import java.util.ArrayList;

public class XiamiPlaylistManager extends NubiaPlaylistManager {
	/**
	 * Set once in the constructor and read by every task's doInBackound.
	 */
	private XiamiParseManager mParseManager;

	public XiamiPlaylistManager(Context context) {
		if (mParseManager == null){
			mParseManager = XiamiParseManager.getInstance(context);
		}
	}
	
	@Override
	public Task getPlaylistTagList(Context context, String tags,
			INubiaPlaylistListener listener) {
		// Returns null without submitting any task, so the listener is never called.
		return null;
	}
	
	@Override
	public Task getPlaylistsByTag(Context context, final int page, final int pageSize,
			String tag, final INubiaPlaylistListener listener) {
		Task task = new Task() {
			
			@Override
			public void onPost(Object result, int errorCode) {
				ArrayList list = (ArrayList) result;
				// A zero error code, a null result or an empty list all become status 1 with no
				// list.
				if ((errorCode == 0) || (result == null) || (1 > list.size())){
					listener.onGetPlaylistList(1, null);
				}else{
					listener.onGetPlaylistList(0, list);
				}
			}
			
			@Override
			public Object doInBackound() {
				return XiamiUtilsNew.parseCollectlist(mParseManager.getCollectsRecommendSync(page, pageSize));
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}
	
	@Override
	public Task getPlaylistSongs(Context context, final String collectId,
			final INubiaPlaylistListener listener) {
		Task task = new Task() {
			
			@Override
			public void onPost(Object result, int errorCode) {
				ArrayList list = (ArrayList) result;
				if ((errorCode == 0) || (list == null) || (1 > list.size())){
					listener.onGetPlaylistInfo(1, null);
				}else{
					listener.onGetPlaylistInfo(0, list);
				}
			}
			
			@Override
			public Object doInBackound() {
				// collectId must be a decimal long, or Long.valueOf throws NumberFormatException
				// inside the task.
				OnlineCollect collect = mParseManager.getCollectDetailSync(Long.valueOf(collectId), false);
				ArrayList<MusicEntry> entryList = XiamiUtilsNew.parseSongList(mParseManager.parseSongList(collect));
				return entryList;
			}
		};
		TaskManager.getInstance().submit(task);
		return task;
	}
	
	@Override
	public Task getPlaylistRecommend(Context context, int page, int pageSize,
			INubiaPlaylistListener listener) {
		return null;
	}
	
	@Override
	public void clean(INubiaPlaylistListener listener) {
	}
}
