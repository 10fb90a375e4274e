/*
 * Shows a dialog for trimming an audio file and previewing the selection through a MediaPlayer on
 * the ring stream. createDialog prepares the player, inflates the layout and shows the dialog; it
 * also parses a CheapSoundFile on a background HandlerThread and hands it to the AudiosCutView.
 * Play taps, marker drags and main-thread refresh messages drive playback and move the middle
 * marker every 500 ms. OK reports the markers in whole seconds to the registered listener, and any
 * dismissal releases the player, drops pending messages and quits the loader thread. createDialog
 * must run before any listener fires, since they all use the views and handlers it sets up.
 */
package cn.dradaria.music.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CutViewDialog {

    private static final String TAG = "CutViewDialog";
    private Context mContext;
    private PickerAlertDialog mDialog;
    private View mView;
    private AudiosCutView mCutView;
    private ImageView mPlayIcon;
    private TextView mTitle;
    private MediaPlayer mMediaPlayer;
    private String mSourceTitle = "";
    private String mSourcePath = "";
    private int mDuration = 0;
    private HandlerThread mSyncThread;
    private SoundFileLoadHandler mSyncHandler;
    private CheapSoundFile mSoundFile;
    /**
     * Set by createDialog to the picker file path plus "/MusicCut/", and that directory is created
     * if it does not exist.
     */
    private static String SDCARD_CUT_PATH = null;

    /**
     * Both codes are 0, yet they cannot clash: READ_FILE is sent only to mSyncHandler and
     * REFRESH_MAIN_PLAY_PROGRESS only to mHandler.
     */
    private static final int READ_FILE = 0;
    private static final int REFRESH_MAIN_PLAY_PROGRESS = 0;

    public CutViewDialog(Context context) {
        super();
        mContext = context;
    }

    /**
     * Runs on mSyncThread's looper, so CheapSoundFile.create parses the file off the UI thread. If
     * parsing throws, the stack trace is printed and the cut view gets no sound file.
     */
    private final class SoundFileLoadHandler extends Handler {

        public SoundFileLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case READ_FILE:
                    BeanLog.d(TAG, "READ_FILE");
                    try {
                        mSoundFile = CheapSoundFile.create(mSourcePath);
                        mCutView.setCheapSoundFile(mSoundFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    @SuppressWarnings("deprecation")
    public void createDialog(String soucePath, int duration, String title) {
        if (null != soucePath && null != title
                && duration >= 0) {
            mSourcePath = soucePath;
            mDuration = duration;
            mSourceTitle = title;
            // The player is prepared before the views are built, so the play icon has a ready
            // player as soon as the dialog shows.
            initMediaPlayer();
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = layoutInflater.inflate(R.layout.cut_view_layout, null, false);
            mTitle = (TextView) mView.findViewById(R.id.title);
            mTitle.setText(mSourceTitle);
            mPlayIcon = (ImageView) mView.findViewById(R.id.paly_icon);
            mPlayIcon.setOnClickListener(mPlayIconClickListener);
            mCutView = (AudiosCutView) mView.findViewById(R.id.cut_record_view);

            // The thread is started before getLooper is called, because a HandlerThread has no
            // looper until it runs.
            mSyncThread = new HandlerThread("sync", 5);
            mSyncThread.start();
            mSyncHandler = new SoundFileLoadHandler(mSyncThread.getLooper());
            mSyncHandler.removeMessages(READ_FILE);
            Message msg = mSyncHandler.obtainMessage(READ_FILE);
            mSyncHandler.sendMessage(msg);
            mCutView.setDuration(mDuration);
            // The right marker starts at the full duration, so the initial selection spans the
            // whole track.
            mCutView.setRightPosition(mDuration);
            mCutView.setOnPositionChangedListener(mPositionChangedListener);
            mDialog = new PickerAlertDialog(mContext)
                    .setMyView(mView)
                    .setMyPositiveButton(R.string.ok_picker, mPositiveClickListener)
                    .setMyNegativeButton(R.string.cancel_picker, mNegativeClickListener)
                    .mycreate();
            mDialog.setOnDismissListener(mDialogDismissListener);
            mDialog.show();
            SDCARD_CUT_PATH = MusicPickerUtil.getFilePath() +"/MusicCut/";
            File file = new File(SDCARD_CUT_PATH);
            if(!file.exists())
             file.mkdirs();
        }
    }

    public void dismissDialog() {
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }

    /**
     * prepare() runs synchronously on the calling thread. Any failure is only printed, which
     * leaves an unprepared player in mMediaPlayer.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mSourcePath);
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseMediaPlayer() {
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Runs every 500 ms while playing. It reschedules itself only while the dialog is showing, no
     * drag is in progress and the position is within the duration and short of the right marker.
     * A drag stops the loop, and mPositionChangedListener restarts it.
     */
    private void refreshCutViewProgress() {
        if (null != mMediaPlayer) {
            if(!mCutView.isDraging()){
                int currentPosition = mMediaPlayer.getCurrentPosition();
                // When playback runs past the duration, it pauses and rewinds to the left marker,
                // and no further refresh is scheduled.
                if(currentPosition > mCutView.getDuration()){
                    mMediaPlayer.pause();
                    mCutView.setMiddlePosition(mCutView.getLeftPosition());
                    mMediaPlayer.seekTo(mCutView.getLeftPosition());
                    mPlayIcon.setImageResource(R.drawable.play_svg);
                }else{
                    mCutView.setMiddlePosition(currentPosition);
                    // When playback is before the left marker, the marker moves back to it, which
                    // widens the selection.
                    if(currentPosition < mCutView.getLeftPosition()){
                        mCutView.setLeftPosition(currentPosition);
                    }else if(currentPosition >= mCutView.getRightPosition()) {
                        mCutView.setRightPosition(currentPosition);
                        mMediaPlayer.pause();
                        mPlayIcon.setImageResource(R.drawable.play_svg);
                        return;
                    }
                    if((null != mDialog) && mDialog.isShowing()){
                        if(null != mHandler){
                            mHandler.sendEmptyMessageDelayed(REFRESH_MAIN_PLAY_PROGRESS, 500);
                        }
                    }
                }
            }else{
                BeanLog.d(TAG, "refreshCutViewProgress -- isDraging");
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the thread that constructs this
     * CutViewDialog.
     */
    private Handler mHandler = new Handler(){
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_MAIN_PLAY_PROGRESS:
                    refreshCutViewProgress();
                    break;

                default:
                    break;
            }
        };
    };

    private View.OnClickListener mPlayIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The player is null after the error listener or a button released it, so a tap builds
            // a fresh one from the same source path.
            if(null == mMediaPlayer){
                initMediaPlayer();
            }
            if(null != mMediaPlayer){
                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                    mPlayIcon.setImageResource(R.drawable.play_svg);
                    if(null != mHandler){
                        mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
                    }
                }
                else{
                    // The ringer toast and the play listener both run before start().
                    showRingerModeToast();
                    mPlayPauseListner.onPlay();
                    mMediaPlayer.start();
                    mPlayIcon.setImageResource(R.drawable.pause_svg);
                    if((null != mDialog) && mDialog.isShowing()){
                        if(null != mHandler){
                            mHandler.sendEmptyMessage(REFRESH_MAIN_PLAY_PROGRESS);
                        }
                    }
                }
            }
        }
    };

    private DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
                // Marker positions are milliseconds, truncated to whole seconds; for example, left
                // 2500 gives 2 and right 61999 gives 61.
                int startTime = mCutView.getLeftPosition()/1000;
                int endTime = mCutView.getRightPosition()/1000;
                BeanLog.d(TAG, "mPositiveClickListener -- startTime = "
                        + (startTime) + ", endTime = " + (endTime));
                BeanLog.d(TAG, "mDuration / 1000 = " + mDuration / 1000);
                // The callback fires only when the selection differs from the whole track in whole
                // seconds. For example, with a 180500 ms track, mDuration / 1000 is 180, so a left
                // marker under 1000 and a right marker at 180500 give 0 and 180, and the callback
                // is skipped.
                if ((startTime > 0 || mDuration / 1000 > endTime)
                        && (null != mPositiveButtonClickListener)) {
                    mPositiveButtonClickListener.onPositiveButtonClick(startTime, endTime);
                }
                releaseMediaPlayer();
                dismissDialog();

        }
    };

    private DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // releaseMediaPlayer nulls the field after releasing it, so releasing it here and
            // again in the dismiss listener is harmless.
            dismissDialog();
            releaseMediaPlayer();
        }
    };

    private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Quitting mSyncThread ends this dialog's loader thread; a later createDialog starts a
            // new one.
            BeanLog.d(TAG, "dialog dismiss ");
            releaseMediaPlayer();
            if(null != mHandler){
                mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
            }
            if(null != mSyncHandler){
                mSyncHandler.removeCallbacksAndMessages(null);
            }
            if(null != mSyncThread){
                mSyncThread.quit();
            }
        }
    };

    private AudiosCutView.OnPositionChangedListener mPositionChangedListener = new AudiosCutView.OnPositionChangedListener() {

        @Override
        public void onPositionChanged(int leftPosition, int middlePosition, int rightPosition) {
            BeanLog.d(TAG, "mPositionChangedListener -- leftPosition = " + leftPosition
                    + ", middlePosition = " + middlePosition
                    + ", rightPosition = " + rightPosition);
            // The cut view reports all three positions as -1 to stop playback. Any other report
            // restarts playback from the middle marker.
            if(-1 == leftPosition && -1 == middlePosition && -1 == rightPosition){
                if((null != mMediaPlayer) && mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                    mPlayIcon.setImageResource(R.drawable.play_svg);
                    if(null != mHandler){
                        mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
                    }
                }
            }else{
                showRingerModeToast();
                if(null != mMediaPlayer){
                    // Playback resumes from the dragged middle position, and the refresh loop
                    // starts again.
                    mMediaPlayer.seekTo(middlePosition);
                    mMediaPlayer.start();
                    mPlayIcon.setImageResource(R.drawable.pause_svg);
                    if(null != mHandler){
                        mHandler.sendEmptyMessage(REFRESH_MAIN_PLAY_PROGRESS);
                    }
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // stop() can throw in some player states, so the exception is caught and the player is
            // still released. Nulling it lets the next play tap recreate it.
            if(mMediaPlayer != null){
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if(null != mHandler){
                mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
            }

            // Returning false means MediaPlayer then calls the completion listener. By then
            // mMediaPlayer is null, so its pause call is skipped.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Completion returns the middle marker to the left marker and resets the right marker
            // to the full duration, which discards the right marker the user set.
            mCutView.setMiddlePosition(mCutView.getLeftPosition());
            mCutView.setRightPosition(mDuration);
            if(null != mMediaPlayer){
                mMediaPlayer.pause();
            }
            mPlayIcon.setImageResource(R.drawable.play_svg);
            if(null != mHandler){
                mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
            }
        }
    };

    // Listener interface for positive button click.
    public interface IPositiveButtonClickListener {
        /**
         * Both times are whole seconds, taken from the cut view's markers.
         */
        void onPositiveButtonClick(int startTime, int endTime);
    }

    // Set listener for positive button click.
    public void setOnPositiveButtonClickListener(IPositiveButtonClickListener listener) {
        mPositiveButtonClickListener = listener;
    }

    public interface IPlayPauseListener {
        void onPlay();
    }

    public void setOnPlayPauseListener(IPlayPauseListener listener) {
        mPlayPauseListner = listener;
    }

    private IPositiveButtonClickListener mPositiveButtonClickListener = null;
    private IPlayPauseListener mPlayPauseListner = null;

    /**
     * A toast appears only when the ringer is not in normal mode. For a mode other than silent or
     * vibrate, the message is formatted with an empty string.
     */
    private void showRingerModeToast() {
        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        String modeString = "";
        if (AudioManager.RINGER_MODE_NORMAL != ringerMode) {
            if (AudioManager.RINGER_MODE_SILENT == ringerMode) {
                modeString = mContext.getString(R.string.picker_silent_mode);
            } else if (AudioManager.RINGER_MODE_VIBRATE == ringerMode) {
                modeString = mContext.getString(R.string.picker_vibrate_mode);
            }
            ToastUtil.showMessage(mContext, String.format(
                    mContext.getString(R.string.picker_ringer_silent_mode), modeString));
        }
    }


    /**
     * Acts only while the player is playing. It also cancels the refresh loop so the middle marker
     * stops moving.
     */
    public void pause() {
        if(null != mMediaPlayer && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
            mPlayIcon.setImageResource(R.drawable.play_svg);
            if(null != mHandler){
                mHandler.removeMessages(REFRESH_MAIN_PLAY_PROGRESS);
            }
        }
    }


}
