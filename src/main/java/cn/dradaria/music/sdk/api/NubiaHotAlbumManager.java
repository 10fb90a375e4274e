/*
 * Abstract API for paged hot albums. getHotAlbumSync takes a start and a size and reports the
 * AlbumEntry list with its task id to IGetHotAlbumListener.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

import cn.dradaria.music.sdk.data.AlbumEntry;

import java.util.List;

public abstract class NubiaHotAlbumManager {

	public interface IGetHotAlbumListener {
		/**
		 * The list comes before the task id here, the reverse of most other listeners in this
		 * package.
		 */
		public void onGetHotAlbum(List<AlbumEntry> arrayList, int taskId);
	}
	
	public static NubiaHotAlbumManager getInstance(Context context)throws Exception {
		synchronized (NubiaHotAlbumManager.class) {
			Object manager = NubiaManagerFactory.createManager(context, NubiaManagerFactory.HOTALBUM_MANAGER);
			if (manager == null || !(manager instanceof NubiaHotAlbumManager)) {
				throw new Exception("failed to create NubiaHotAlbumManager");
			}
			return (NubiaHotAlbumManager) manager;
		}
	}
	
	public abstract Task getHotAlbumSync(int start, int size,IGetHotAlbumListener listener);
}
