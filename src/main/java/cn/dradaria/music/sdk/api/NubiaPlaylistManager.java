/*
 * Abstract playlist API from the factory cache. It offers recommended playlists by start and
 * limit, playlists by tag with page and count, the songs of one playlist by id, and the tag list.
 * Each call returns a Task and reports through one INubiaPlaylistListener with its task id.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.PlaylistEntry;

import java.util.List;

public abstract class NubiaPlaylistManager {

	public interface INubiaPlaylistListener {

		public void onGetPlaylistRecommend(int taskId,
				List<PlaylistEntry> playlistEntrys);

		public void onGetPlaylistList(int taskId,
				List<PlaylistEntry> playlistEntrys);
		
		public void onGetPlaylistInfo(int taskId,
				List<MusicEntry> musicEntrys);
		
		public void onGetPlaylistTagList(int taskId,
				List<String> list);
	}

	public static NubiaPlaylistManager getInstance(Context context) throws Exception {
		synchronized (NubiaPlaylistManager.class) {
			Object manager = NubiaManagerFactory.createManager(context,NubiaManagerFactory.PLAYLIST_MANAGER);
			if (manager == null || !(manager instanceof NubiaPlaylistManager)) {
				throw new Exception("failed to create NubiaPlaylistManager");
			}
			return (NubiaPlaylistManager) manager;
		}
	}

	public abstract Task getPlaylistRecommend(Context context, int start,int limit,INubiaPlaylistListener listener);

	public abstract Task getPlaylistSongs(Context context, String listId,INubiaPlaylistListener listener);
	
	public abstract Task getPlaylistsByTag(Context context, int page,int count,String tag,INubiaPlaylistListener listener);
	
	public abstract Task getPlaylistTagList(Context context, String tag,INubiaPlaylistListener listener);

	public abstract void clean(INubiaPlaylistListener listener);
}
