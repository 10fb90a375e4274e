/*
 * Abstract artist API whose instance is cached by the manager factory. Each query returns a Task
 * and reports later through one INubiaArtistListener. Song and album lists are paged by page and
 * pageSize, artist info can be looked up by an int or a String id, and area listings are keyed by
 * an area type string. getArtistAreaType returns its map directly instead of through the listener.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.AlbumEntry;
import cn.dradaria.music.sdk.data.ArtistAreaType;
import cn.dradaria.music.sdk.data.ArtistEntry;
import cn.dradaria.music.sdk.data.MusicEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class NubiaArtistManager {

	/**
	 * One listener type serves every artist query, so an implementation receives all of these
	 * callbacks and tells requests apart by taskId.
	 */
	public interface INubiaArtistListener {
		public void onGetArtistMusicList(int taskId, List<MusicEntry> music,
				int status);

		public void onGetArtistAlbumList(int taskId, List<AlbumEntry> album,
				int status);

		public void onGetArtistInfo(int taskId, ArtistEntry artistEntry);

		public void onGetHostArtistList(int taskId,
				List<ArtistEntry> hostArtist);

		public void onGetArtistListInArea(int taskId, String areaType,
				List<ArtistEntry> artistList, int status);

		public void onGetArtistAreaType(
				int taskId,
				LinkedHashMap<String, ArrayList<ArtistAreaType>> artistAreaTypeList);
	}
	
	public static NubiaArtistManager getInstance(Context context) throws Exception {
		synchronized (NubiaArtistManager.class) {
			// Unlike the album manager, this passes the caller's context as is; the factory still
			// takes the application context from it when it first builds the manager.
			Object manager = NubiaManagerFactory.createManager(context, NubiaManagerFactory.ARTIST_MANAGER);
			if (manager == null || !(manager instanceof NubiaArtistManager)) {
				throw new Exception("create NubiaArtistManager failed");
			}
			return (NubiaArtistManager) manager;
		}
	}

	public abstract Task getArtistMusicListAsync(Context context,String artistId,int page,int pageSize,INubiaArtistListener listener);

	public abstract Task getArtistAlbumListAsync(Context context, String artistId, int page,int pageSize,INubiaArtistListener listener);

	public abstract Task getHostArtistListAsync(Context context, int page,int pageSize, INubiaArtistListener listener);

	public abstract Task getArtistInfotAsync(Context context,int artistId, INubiaArtistListener listener);
	
	public abstract Task getArtistInfoAsync(Context context,String artistId, INubiaArtistListener listener);

	public abstract Task getArtistInArea(Context context,int area, int limit,String artistId, String areaType, INubiaArtistListener listener);

	public abstract LinkedHashMap<String, ArrayList<ArtistAreaType>> getArtistAreaType();

	public abstract void clean(INubiaArtistListener listener);
}
