/*
 * Abstract album API whose single instance comes from the shared manager factory. A caller passes
 * an album id and an INubiaAlbumListener to getAlbumSync, and later receives the AlbumEntry with a
 * status, matched by task id.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.AlbumEntry;

public abstract class NubiaAlbumManager{
	/**
	 * Callback to provide the latest information of interest for the caller
	 */
	public interface INubiaAlbumListener {
		public void onGetAlbum(int taskId, AlbumEntry album, int status);
	}
	
	public static NubiaAlbumManager getInstance(Context context) throws Exception {
		synchronized (NubiaAlbumManager.class) {
			Object manager = NubiaManagerFactory.createManager(context.getApplicationContext(), NubiaManagerFactory.ALBUM_MANAGER);
			// Throws rather than returning null when the factory builds nothing or builds an
			// object of another type.
			if (manager == null || !(manager instanceof NubiaAlbumManager)) {
				throw new Exception("failed to creat NubiaAlbumManager");
			}
			return (NubiaAlbumManager) manager;
		}
	}

	public abstract Task getAlbumSync(Context context, String albumId,INubiaAlbumListener listener);

	public abstract void clean(INubiaAlbumListener listener);
}
