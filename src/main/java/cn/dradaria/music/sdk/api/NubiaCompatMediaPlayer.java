/*
 * Holds one local player and one stream player and forwards each playback call to whichever one
 * the mode selects. Mode 0 means local and any other value means stream. setMode can be called at
 * any time and only changes which player later calls reach. The factory does not cache players, so
 * each wrapper owns its own pair.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;

public class NubiaCompatMediaPlayer {

	private int mMode = LOCAL_MODE;
	private NubiaLocalPlayer mLPlayer;
	private NubiaStreamPlayer mSPlayer;
	
	private static final int LOCAL_MODE = 0;
	
	public NubiaCompatMediaPlayer(Context context){
		try {
			mLPlayer = NubiaLocalPlayer.getInstance(context);
			mSPlayer = NubiaStreamPlayer.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void setMode(int mode){
		this.mMode = mode;
	}
	
	public boolean isStreamPlayer(){
		boolean value = false;
		if(mMode == LOCAL_MODE){
			value = false;
		}else{
			value = true;
		}
		return value;
	}
	
	/**
	 * Returns Object, so callers cast it according to isStreamPlayer.
	 */
	public Object getCurrentPlayer(){
		Object obj;
		if(mMode == LOCAL_MODE)
			obj = mLPlayer;
		else
			obj = mSPlayer;
		return obj;
	}
	
	public int getAudioSessionId(){
		int value = 0;
		if(mMode == LOCAL_MODE){
			value = mLPlayer.getAudioSessionId();
		}else{
			value = mSPlayer.getAudioSessionId();
		}
		return value;
	}
	
	public void start(){
		if(mMode == LOCAL_MODE){
			mLPlayer.start();
		}else{
			mSPlayer.start();
		}
	}
	
	public void reset(){
		if(mMode == LOCAL_MODE){
			mLPlayer.reset();
		}else{
			mSPlayer.reset();
		}
	}
	
	public void pause(){
		if(mMode == LOCAL_MODE){
			mLPlayer.pause();
		}else{
			mSPlayer.pause();
		}
	}
	
	/**
	 * Releases both players, whatever the current mode.
	 */
	public void release(){
		if(mLPlayer != null){
			mLPlayer.release();
		}
		if(mSPlayer != null){
			mSPlayer.release();
		}
	}
	
	public long getDuration(){
		long value = 0;
		if(mMode == LOCAL_MODE){
			value = mLPlayer.getDuration();
		}else{
			value = mSPlayer.getDuration();
		}
		return value;
	}
	
	public long getCurrentPosition(){
		long value = 0;
		if(mMode == LOCAL_MODE){
			value = mLPlayer.getCurrentPosition();
		}else{
			value = mSPlayer.getCurrentPosition();
		}
		return value;
	}
	
	public void seekTo(int position){
		if(mMode == LOCAL_MODE){
			mLPlayer.seekTo(position);
		}else{
			mSPlayer.seekTo(position);
		}
	}
	
	/**
	 * Volume is forwarded only in local mode. The stream player API has no setVolume, so in stream
	 * mode the call is dropped.
	 */
	public void setVolume(float left,float right){
		if(mMode == LOCAL_MODE){
			mLPlayer.setVolume(left,right);
		}
	}
	
	public void setAudioSessionId(int sessionId){
		// Only the stream player accepts a session id, so in local mode this call has no effect.
		if(mMode != LOCAL_MODE){
			mSPlayer.setAudioSessionId(sessionId);
		}
	}
}
