/*
 * Abstract local-file player. getInstance builds a new player on every call because the factory
 * skips its cache for this type, so each caller owns and must release its own instance. The
 * registered callback reports preparation, errors with what and extra codes, and completion.
 * onError returns a boolean to the player.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public abstract class NubiaLocalPlayer{
	
	public interface INubiaLocalPlayerCallback {
		
		public void onPrepared();
		
		public boolean onError(int what, int extra);
		
		public void onCompletion();
	}
	
	public static NubiaLocalPlayer getInstance(Context context) throws Exception {
		synchronized (NubiaLocalPlayer.class) {
			Object manager = NubiaManagerFactory.createManager(context,NubiaManagerFactory.LOCALPLAYER_MANAGER);
			if (manager == null || !(manager instanceof NubiaLocalPlayer)) {
				throw new Exception("failed to create NubiaLocalPlayer");
			}
			return (NubiaLocalPlayer) manager;
		}
	}
	
	public abstract void registerCallback(INubiaLocalPlayerCallback callback);
	
	public abstract boolean setDataSource(Context context,String path);
	
	public abstract void setVolume(float left,float right);
	
	public abstract void start();
	
	public abstract void seekTo(int msec);
	
	public abstract void pause();
	
	public abstract long getCurrentPosition();
	
	public abstract long getDuration();
	
	public abstract void release();
	
	public abstract void reset();
	
	public abstract int getAudioSessionId();
}
