/*
 * Abstract streaming player. As with the local player, the factory creates a new instance on each
 * getInstance call, so each owner releases its own. Beyond playback control, it exposes cache
 * state through isMusicCacheExist and downloadProgress. Its callback adds buffering, blocking,
 * save and link events.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public abstract class NubiaStreamPlayer{
	
	public interface INubiaStreamPlayerCallback {
		/**
		 * Status codes for onSave: zero means success, and the negative values split failures into
		 * insufficient storage and all other failures.
		 */
		int SAVE_STATUS_SUCCESS = 0;
		int SAVE_STATUS_ERROR_INSUFFICIENT_STORAGE = -1;
		int SAVE_STATUS_ERROR_FAIL = -2;
		
		public void onPrepared();
		
		/**
		 * Takes a single code, unlike the local player's what and extra pair.
		 */
		public boolean onError(int msg);
		
		public void onCompletion();
		
		public void onBufferingUpdate(int percent);
		
		public void onBufferingEnd();
		
		public void onBlocked();
		
		public void onSave(int status,String path);
		
		public void onIsShowLink(boolean isShowLink);
		
		public void onGetShowLink(String link);
	}
	
	public static NubiaStreamPlayer getInstance(Context context) throws Exception {
		synchronized (NubiaStreamPlayer.class) {
			Object manager = NubiaManagerFactory.createManager(context,NubiaManagerFactory.STREAMPLAYER_MANAGER);
			if (manager == null || !(manager instanceof NubiaStreamPlayer)) {
				throw new Exception("failed to create NubiaStreamPlayer");
			}
			return (NubiaStreamPlayer) manager;
		}
	}
	
	public abstract void registerCallback(INubiaStreamPlayerCallback callback);
	
	public abstract void setDataSource(Context context,String path);
	
	public abstract void start();
	
	public abstract void seekTo(int msec);
	
	public abstract void pause();
	
	public abstract long getCurrentPosition();
	
	public abstract long getDuration();
	
	public abstract void release();
	
	public abstract void reset();
	
	public abstract int getAudioSessionId();
	
	public abstract void setAudioSessionId(int sessionId);
	
	public abstract boolean isMusicCacheExist();
	
	public abstract long downloadProgress();
}
