/*
 * Abstract lyric API from the factory cache. Its asynchronous calls return a Task and report
 * through ILyricListener, while its synchronous calls return a String directly. Lookups go by song
 * name plus artist name or by song id; downLoadLyric takes the id as a String, while
 * getLyricBySongidSync takes a long.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public abstract class NubiaLyricManager {

	public interface ILyricListener {
		public void onGetlyric(Object obj, int taskId);

	}

	public static NubiaLyricManager getInstance(Context context) throws Exception {
		synchronized (NubiaLyricManager.class) {
			Object manager = NubiaManagerFactory.createManager(context,NubiaManagerFactory.LYRIC_MANAGER);
			if (manager == null || !(manager instanceof NubiaLyricManager)) {
				throw new Exception("failed to create NubiaLyricManager");
			}
			return (NubiaLyricManager) manager;
		}
	}

	public abstract Task getLyricByNameAsync(String name, String artistName,ILyricListener listener);
	
	public abstract Task getLyricListAsync(String name,String artistName,ILyricListener listener);
	
	public abstract String getLyricByNameSync(String name,String artistName);
	
	public abstract String getLyricBySongidSync(long lSongID);
	
	public abstract Task downLoadLyric(String songid,ILyricListener listener);
}
