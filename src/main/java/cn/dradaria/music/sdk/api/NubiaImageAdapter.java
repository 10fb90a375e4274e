/*
 * Abstract image API for artist avatars and music artwork, obtained from the factory cache. Each
 * request returns a Task, and the result arrives as an untyped Object on the matching
 * INubiaImageListener method, so the listener must cast it. Artwork can be requested either from
 * album, artist and path details or from an album id alone.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public abstract class NubiaImageAdapter {
	/**
	 * Callback to provide the latest information of interest for the caller
	 */
	public interface INubiaImageListener {
		public void getArtistAvator(Object object);

		public void getMusicImage(Object object);
	}
	
	public static NubiaImageAdapter getInstance(Context context) throws Exception {
		synchronized (NubiaImageAdapter.class) {
			Object manager = NubiaManagerFactory.createManager(context,NubiaManagerFactory.IMAGE_MANAGER);
			if (manager == null || !(manager instanceof NubiaImageAdapter)) {
				throw new Exception("failed to create NubiaImageAdapter");
			}
			return (NubiaImageAdapter) manager;
		}
	}

	public abstract Task getArtistAvatorAsync(Context context,String url, long artistId,INubiaImageListener listener);

	public abstract Task getMusicImageAsync(Context context,long album_id,String albumname, String artist_name, String path,INubiaImageListener listener);
	
	public abstract Task getMusicImageAsync(Context context, String albumId, INubiaImageListener listener);

	public abstract void clean(INubiaImageListener listener);
}
