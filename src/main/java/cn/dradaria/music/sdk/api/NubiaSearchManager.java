/*
 * Abstract search API from the factory. Keyword searches for songs, artists and albums take page
 * and limit, and each reports to its own INubiaSearchListener callback with a status. The summary
 * search, single-song lookups by id or by song, artist and album name, and hot words each use
 * their own listener interface. Every request returns a Task, and clean accepts only the
 * keyword-search listener type.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.HotWordEntry;
import cn.dradaria.music.sdk.data.MusicEntry;
import cn.dradaria.music.sdk.data.SummaryResultEntry;

import java.util.List;

public abstract class NubiaSearchManager {
	/**
	 * Callback to provide the latest information of interest for the caller
	 */
	public interface INubiaSearchListener {

		public void onSearchMusic(int taskId, List<MusicEntry> list, int status);

		public void onSearchArtist(int taskId, List<ArtistEntry> list,int status);

		public void onSearchAlbum(int taskId, List<AlbumEntry> list,int status);
	}

	public interface INubiaGetsongListener {

		public void onGetSong(int taskId, MusicEntry entry);
		
		public void onGetSongList(int taskId, List<MusicEntry> entry);
	}

	public interface INubiaGetHotWordsListener {

		/**
		 * The list comes before the task id here, as in the hot-album and hot-song listeners.
		 */
		public void onGetHotWords(List<HotWordEntry> hotWord, int taskId);
	}

	public interface INubiaSearchSummaryInfoListener {

		public void onGetSummaryInfo(int taskId, SummaryResultEntry hotWord);
	}
	
	public static NubiaSearchManager getInstance(Context context) throws Exception {
		synchronized (NubiaAlbumManager.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(),NubiaManagerFactory.SEARCH_MANAGER);
			if (manager == null || !(manager instanceof NubiaSearchManager)) {
				throw new Exception("create NubiaAlbumManager failed");
			}
			return (NubiaSearchManager) manager;
		}
	}

	public abstract Task searchMusicAsync(String keyword, int page,int limit, INubiaSearchListener listener);

	public abstract Task searchArtistAsync(String keyword, int page,int limit, INubiaSearchListener listener);

	public abstract Task searchAlbumAsync(String keyword, int page,int limit, INubiaSearchListener listener);

	public abstract Task searchSummaryInfo(String keyword, int page,int limit, INubiaSearchSummaryInfoListener listener);

	public abstract Task getSongByIdAsync(String id, INubiaGetsongListener listener);

	/**
	 * Looks up a song by title, artist and album name instead of by id.
	 */
	public abstract Task getSongByNameAsync(String songName, String artist, String album, INubiaGetsongListener listener);

	public abstract Task getHotWords(INubiaGetHotWordsListener listener);
	
	public abstract void clean(INubiaSearchListener listener);
}
