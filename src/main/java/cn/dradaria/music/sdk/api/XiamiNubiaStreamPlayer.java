/*
 * Streams a Xiami song given its id as a string, using one MediaPlayer whose events are forwarded
 * to an INubiaStreamPlayerCallback. setDataSource cancels any pending lookup and starts a
 * SetSongAsyncTask. That task resolves the id to an OnlineSong in the background with the parse
 * manager and resets the player. On the main thread it then attaches the inner callback and calls
 * prepareAsync on the song's listen URL. Failures are reported as MEDIA_ERROR_UNKNOWN through
 * notifyError. Playback calls such as start are only valid after the callback's onPrepared.
 */
package cn.dradaria.music.sdk.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import cn.dradaria.music.sdk.entities.OnlineSong;
import cn.dradaria.music.util.BeanLog;

import java.io.IOException;

public class XiamiNubiaStreamPlayer extends NubiaStreamPlayer {
    private static final String TAG = "xiamistreamplayer";

    private INubiaStreamPlayerCallback mNubiaStreamPlayerCallback = null;
    private OnlineSong mSong;
    private MediaPlayer mMediaPlayer = null;
    private NubiaXiamiStreamPlayerCallback mCallback = new NubiaXiamiStreamPlayerCallback();
    private XiamiParseManager mParseManager;
    private SetSongAsyncTask mSetSongAsyncTask;

    protected XiamiNubiaStreamPlayer(Context context) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        if (mParseManager == null) {
            mParseManager = XiamiParseManager.getInstance(context);
        }

    }

    @Override
    public void setAudioSessionId(int session) {

    }

    @Override
    public void setDataSource(Context context, String path) {
        BeanLog.d(TAG, "xiami stream player -- setDataSource -- path = "+path);
        if (mSetSongAsyncTask != null) {
            mSetSongAsyncTask.cancel(true);
            mSetSongAsyncTask = null;
        }
        mSetSongAsyncTask = new SetSongAsyncTask(path);
        mSetSongAsyncTask.execute();

    }

    private final class SetSongAsyncTask extends AsyncTask<Object, Object, OnlineSong> {
        private String songId;

        public SetSongAsyncTask(String songId) {
            this.songId = songId;
        }

        @Override
        protected OnlineSong doInBackground(Object... params) {
            return fetchSong();
        }

        private OnlineSong fetchSong() {
            OnlineSong song;
            try {
                // Long.valueOf throws NumberFormatException for a non-numeric id, and it is caught
                // here like lookup failures. mSong is written on this background thread and keeps
                // the last lookup result.
                mSong = mParseManager.findSongByIdSync(Long.valueOf(songId), OnlineSong.Quality.L);
            } catch (Exception e) {
                BeanLog.v(TAG, "XiamiNubiaStream doInbackground " + e.getMessage());
                return null;
            }
            // The check comes after the blocking lookup because that is where a cancellation
            // during the request takes effect.
            if (isCancelled()) {
                return null;
            }

            if (mMediaPlayer != null) {
                // The player is reset on the worker thread so that it is idle before onPostExecute
                // sets the new source.
                mMediaPlayer.reset();
            }
            song = mSong;
            return song;
        }

        @Override
        protected void onPostExecute(OnlineSong result) {
            // This reads result, not the field mSong. A failed lookup is reported through onError.
            // A missing listen URL leaves the player reset and sends the callback nothing.
            if (result == null) {
                notifyError();
            }
            if (result != null && mMediaPlayer != null) {
                if (!TextUtils.isEmpty(result.getListenFile())) {
                    try {
                        mMediaPlayer.setOnCompletionListener(mCallback);
                        mMediaPlayer.setOnPreparedListener(mCallback);
                        mMediaPlayer.setOnBufferingUpdateListener(mCallback);
                        mMediaPlayer.setOnErrorListener(mCallback);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setDataSource(result.getListenFile());
                        mMediaPlayer.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        notifyError();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        notifyError();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        notifyError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyError();
                    }

                }
            }
        }
    }

    @Override
    public void registerCallback(INubiaStreamPlayerCallback listener) {
        this.mNubiaStreamPlayerCallback = listener;
    }

    /**
     * Sends the fixed MEDIA_ERROR_UNKNOWN code; the original exception is only printed.
     */
    private void notifyError() {
        if (mNubiaStreamPlayerCallback != null) {
            mNubiaStreamPlayerCallback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();

    }

    @Override
    public void pause() {
        mMediaPlayer.pause();

    }

    @Override
    public void release() {
        mMediaPlayer.release();

    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public long downloadProgress() {
        return 0;
    }

    @Override
    public boolean isMusicCacheExist() {
        return false;
    }

    @Override
    public void reset() {

        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnErrorListener(null);
        // Timing is measured only for the log line, which records how long stop and reset took and
        // on which thread they ran.
        long t = System.currentTimeMillis();
        // stop() is called only while playing. Other states are left to reset() alone.
        if(mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
        BeanLog.v(TAG, "time "+(System.currentTimeMillis()-t) + " " + Thread.currentThread().getName());
    }

    public class NubiaXiamiStreamPlayerCallback implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener {

        /*
         * MediaPlayer.OnCompletionListener implement
         * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android
         * .media.MediaPlayer)
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mNubiaStreamPlayerCallback != null) {
                mNubiaStreamPlayerCallback.onCompletion();
            }
        }

        /*
         * MediaPlayer.OnPreparedListener implement
         * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.
         * media.MediaPlayer)
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mNubiaStreamPlayerCallback != null) {
                mNubiaStreamPlayerCallback.onPrepared();
            }
        }

        /*
         * MediaPlayer.OnErrorListener implement
         * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.
         * MediaPlayer, int, int)
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mNubiaStreamPlayerCallback != null) {
                mNubiaStreamPlayerCallback.onError(what);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        /*
         * MediaPlayer.OnBufferingUpdateListener implement
         * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate
         * (android.media.MediaPlayer, int)
         */
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mNubiaStreamPlayerCallback != null) {
                mNubiaStreamPlayerCallback.onBufferingUpdate(percent);
            }
            // onBufferingEnd fires each time 100 percent is reported, after the plain progress
            // update, so it can arrive more than once.
            if (100 == percent && mNubiaStreamPlayerCallback != null) {
                mNubiaStreamPlayerCallback.onBufferingEnd();
            }
        }

    }
}
