/*
 * Wraps two player singletons, one for local playback and one for streaming, behind one interface
 * and sends each call to one of them according to the int mode set with setMode. Mode 0 selects
 * the local player, and any other value selects the stream player. The mode starts at 0. Both
 * players are fetched in the constructor, and release frees both whatever the mode is.
 */
package cn.dradaria.music.adapter;

import android.content.Context;

import cn.dradaria.music.sdk.api.NubiaLocalPlayer;
import cn.dradaria.music.sdk.api.NubiaStreamPlayer;

public class NubiaCompatMediaPlayer {
    /**
     * This is the only value mMode is compared against, so every nonzero mode is treated as
     * streaming.
     */
    private static final int LOCAL_MODE = 0;
    private NubiaLocalPlayer mLPlayer;
    private NubiaStreamPlayer mSPlayer;
    private int mMode = 0;
    public NubiaCompatMediaPlayer(Context context){
        // If either getInstance call throws, the exception is only printed, and any player field
        // not yet assigned stays null.
        try{
            mLPlayer = NubiaLocalPlayer.getInstance(context);
            mSPlayer = NubiaStreamPlayer.getInstance(context);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void setMode(int mode){
        mMode = mode;
    }
    @SuppressWarnings("unused")
	public boolean isStreamPlayer(){
        return (mMode != LOCAL_MODE);
    }
    @SuppressWarnings("unused")
	public Object getCurrentPlayer(){
        Object player =  (mMode == LOCAL_MODE) ? mLPlayer : mSPlayer;
        return player;
    }
    public int getAudioSessionId(){
        return (mMode == LOCAL_MODE) ? mLPlayer.getAudioSessionId() : mSPlayer.getAudioSessionId();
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
     * Releases both players, not just the one the current mode selects.
     */
    public void release(){
        mLPlayer.release();
        mSPlayer.release();
    }
    
    public long getDuration(){
        return (mMode == LOCAL_MODE) ? mLPlayer.getDuration() : mSPlayer.getDuration();
    }
    
    public long getCurrentPosition(){
        return (mMode == LOCAL_MODE) ? mLPlayer.getCurrentPosition() : mSPlayer.getCurrentPosition();
    }
    
    public void seekTo(int time){
        if(mMode == LOCAL_MODE){
            mLPlayer.seekTo(time);
        }else{
            mSPlayer.seekTo(time);
        }
    }
    /**
     * Volume is forwarded only in local mode; in any other mode the call does nothing.
     */
    public void setVolume(float leftVolume, float rightVolume){
        if(mMode == LOCAL_MODE){
            mLPlayer.setVolume(leftVolume, rightVolume);
        }
    }
    /**
     * The session id is passed only to the stream player; in local mode the call is ignored.
     */
    public void setAudioSessionId(int sessionId){
        if(mMode != LOCAL_MODE){
            mSPlayer.setAudioSessionId(sessionId);
        }
    }
}
