/*
 * Plays a local file through one MediaPlayer held for the object's lifetime and forwards its
 * events to a registered INubiaLocalPlayerCallback. setDataSource resets the player, reattaches
 * the inner callback as completion, error and prepared listener, and prepares synchronously. reset
 * detaches those listeners before resetting, so the callback only hears about the source set most
 * recently. Callers must set a data source before start, and release ends the player's usable
 * life.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import cn.dradaria.music.util.BeanLog;

import java.io.IOException;

public class XiamiNubiaLocalPlayer extends NubiaLocalPlayer {
    private static final String TAG = "xiamiLocalplayer";

    private INubiaLocalPlayerCallback mNubiaLocalPlayerCallback = null;
    private NubiaXiamiLocalPlayerCallback mCallback = new NubiaXiamiLocalPlayerCallback();
    private MediaPlayer mPlayer;

    protected XiamiNubiaLocalPlayer(Context context) {
        mPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running while audio plays with the screen off; the app
        // needs the WAKE_LOCK permission for this.
        mPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public boolean setDataSource(Context context, String path) {
        boolean ret = false;
        try {
            // reset() allows a new source to be set from any previous state. The listeners are
            // attached after it because the class's own reset() clears them.
            mPlayer.reset();
            mPlayer.setOnCompletionListener(mCallback);
            mPlayer.setOnErrorListener(mCallback);
            mPlayer.setOnPreparedListener(mCallback);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            ret = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void registerCallback(INubiaLocalPlayerCallback listener) {
        this.mNubiaLocalPlayerCallback = listener;
    }

    @Override
    public void start() {
        BeanLog.v(TAG, "xiami start");
        mPlayer.start();
    }

    @Override
    public void pause() {
        BeanLog.v(TAG, "xiami pause");
        mPlayer.pause();
    }

    @Override
    public void release() {
        BeanLog.v(TAG, "xiami release");
        mPlayer.release();
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        BeanLog.v(TAG, "xiami seekTo "+msec);
        mPlayer.seekTo(msec);
    }

    @Override
    public int getAudioSessionId() {
        // Always 0; the MediaPlayer's real session id is not exposed.
        return 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);

    }

    @Override
    public void reset() {
        BeanLog.v(TAG, "xiami reset ");
        // Listeners are cleared first so that no event from the old source reaches the registered
        // callback during or after the reset.
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnErrorListener(null);
        mPlayer.setOnPreparedListener(null);
        mPlayer.reset();
    }

    public class NubiaXiamiLocalPlayerCallback implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

        /*
         * MediaPlayer.OnErrorListener implement
         * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.
         * MediaPlayer, int, int)
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mNubiaLocalPlayerCallback != null) {
                mNubiaLocalPlayerCallback.onError(what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }

        /*
         * MediaPlayer.OnPreparedListener implement
         * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.
         * media.MediaPlayer)
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mNubiaLocalPlayerCallback != null) {
                mNubiaLocalPlayerCallback.onPrepared();
            }
        }

        /*
         * MediaPlayer.OnCompletionListener implement
         * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android
         * .media.MediaPlayer)
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mNubiaLocalPlayerCallback != null) {
                mNubiaLocalPlayerCallback.onCompletion();
            }

        }

    }

}
