/*
 * Lets the user pick a music or ringtone track from external storage, preview it, and either
 * return its content URI or cut a clip out of it first. The adapter's QueryHandler loads the track
 * list asynchronously, and PickerAdapter binds each row with a radio button and a cut icon. A list
 * click schedules PlayTask, which plays the track and fills the row's time labels. The OK button
 * reads those labels to decide between returning the selection and cutting on a worker thread.
 * After a cut, a scan-file broadcast leads to mSendUriHandler, which finds the new file's id,
 * renames it and selects its row.
 */
package cn.dradaria.music.picker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs on the UI thread for every view-touching step; only the two cut runnables work off it. The
 * list's own touch events are also routed to onTouch.
 */
public class MusicPickerFragment extends ListFragment implements View.OnTouchListener {

    public static String TAG = MusicPickerFragment.class.getSimpleName();
    public static final String ACTION_MUSIC_PICK = "android.intent.action.MUSIC_PICK";
    /**
     * Static flag shared with the sibling picker fragments. A list click here sets it, while that
     * same click clears the internal and record fragments' flags, so only one source counts as the
     * current choice.
     */
    public static boolean musicSelected = false;
    /**
     * Set by the cut threads just before the file is written and consumed by mScanListener. A scan
     * broadcast therefore only counts as "cut finished" while this is true, and only once.
     */
    private boolean isCutSuccess = false;
    private PickerAdapter mAdapter;
    private String[] mCursorCols;
    private Cursor mCursor;
    private View mFragmentView;
    private TextView mEmptyView;

    /**
     * Delay before PlayTask runs after a row click. Each click cancels the pending run, so a quick
     * series of taps plays only the last row tapped.
     */
    private static final int DELAY_MS_SELECTION_PLAYED = 250;

    private Button buttonCancel;
    private Button buttonOk;
    private PickListView mMusicList;

    private String mSortOrder;

    private TextView mLoadingText;
    private PlayTask mMusicPlay;
    public MediaPlayer mMediaPlayer;

    /**
     * Cursor row of the row last clicked. PlayTask reads its file path from this row, and a
     * successful cut moves it to the new clip's row.
     */
    private int mCurrentPos = 0;

    private PickerProgressDialog mProgressDialog;
    private Resources mRes;
    /**
     * Path of the file now being previewed or cut. PlayTask sets it, the row icon click sets it,
     * and the cut dialog's positive button cuts from it.
     */
    private String mSourcePath = "";
    private CutViewDialog mCutViewDialog;
    private TextView mProgressTv;
    private TextView mBeginTv;
    private TextView mEndTv;
    private String cutName;
    public RecorderCutView cutView;
    private ImageView cutImageView;
    /**
     * Folder for cut files, built in onCreate as the storage root plus "MusicCut/". It stays null
     * until the first fragment is created.
     */
    public static String SDCARD_CUT_PATH = null;
    public static final int MSG_CUT_MUSIC_FAIL = -1;
    public static final int MSG_CUT_MUSIC_SUSS = 1;
    /**
     * Title of the clicked track. The dialog cut names its output after it, and mScanListener
     * builds the new clip's title from it.
     */
    private String mTitle = "";
    private String audioTitle;
    private static String mTimerFormat;
    public static boolean mflag = false;
    private Mp3Parse mMp3Parse;

    private AudioManager mAudioManager;

    /**
     * Receives the result of a cut on the main thread. Success carries a ContentValues with "path"
     * and TITLE; failure carries nothing and only shows a toast.
     */
    private Handler mSendUriHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_CUT_MUSIC_SUSS:
                    stopProgressDialog();
                    // Only mScanListener sends a success message, and it always attaches the
                    // ContentValues, so this check only guards against a bare message.
                    if (msg != null && msg.obj instanceof ContentValues) {
                        ContentValues cv = (ContentValues) msg.obj;
                        final String path = (String) cv.get("path");
                        final String title = (String) cv.get(MediaStore.MediaColumns.TITLE);
                        if (path != null) {
                            BeanLog.d("JIANG","path is = "+path);
                            // The media store may not have indexed the new file yet. The lookup
                            // returns -1 in that case, so the rename is tried once more 1.5 s
                            // later and is dropped if the id is still missing.
                            long audioId = MusicPickerUtil.getAudioIdByPath(getActivity().getApplicationContext(),
                                    path);
                            BeanLog.d("JIANG","audioId is = "+audioId);
                            if (audioId == -1) {
                                mSendUriHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        final long id = MusicPickerUtil.getAudioIdByPath(getActivity().getApplicationContext(), path);
                                        if(id != -1) {
                                            UpdateDataBase(id,title);
                                        }
                                    }

                                }, 1500);
                            } else {
                                UpdateDataBase(audioId,title);
                            }

                            // When audioId is -1, no row matches and getCurrentPosition returns 0,
                            // so the list jumps to the first row. The new clip's id also becomes
                            // the activity's chosen audio id.
                            int position = getCurrentPosition(audioId);
                            mMusicList.setSelection(position);
                            mCurrentPos = position;
                            MusicPickerFragmentActivity.mAudioId = audioId;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Sent by either cut thread when creating, parsing or writing the sound file
                // throws.
                case MSG_CUT_MUSIC_FAIL:
                    stopProgressDialog();

                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.cut_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Writes the new title into the media store row for audioId and makes that id the current
     * pick. It also clears musicSelected, so the list no longer counts as freshly clicked after a
     * cut.
     */
    private void UpdateDataBase(long audioId, String title){
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.TITLE, title);
        MusicPickerUtil.updateTitleNameById(getActivity().getApplicationContext(),
                                audioId, cv);
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        MusicPickerFragmentActivity.mAudioId = audioId;
        BeanLog.i(TAG,"CUT TO send uri is = "+ContentUris.withAppendedId(uri,
               MusicPickerFragmentActivity.mAudioId));
        musicSelected = false;
    }

    /**
     * Turns the media scanner's scan-file broadcast into a cut-success message. The filter also
     * admits scan-finished broadcasts, but only ACTION_MEDIA_SCANNER_SCAN_FILE is acted on, and
     * only while isCutSuccess is set.
     */
    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    && isCutSuccess) {
                isCutSuccess = false;
                ContentValues cv = new ContentValues();
                cv.put("path", cutName);
                // Example: for a track titled "Song", the new title is "Song" followed by the
                // cut_copy string, which matches the name part the dialog cut gives its output
                // file.
                cv.put(MediaStore.MediaColumns.TITLE, mTitle
                        + mRes.getString(R.string.cut_copy));

                Message msg = mSendUriHandler.obtainMessage(MSG_CUT_MUSIC_SUSS);
                msg.obj = cv;
                // The extra 500 ms gives the scanner time to insert the row before handleMessage
                // looks the path up.
                mSendUriHandler.sendMessageDelayed(msg, 500);
            }
        }
    };

    /**
     * Idempotent: the dialog is dropped after dismissing, so a second call, or a call with no
     * dialog, does nothing.
     */
    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Only one dialog exists at a time. It is not cancelable, so it stays until a cut result or
     * onStop dismisses it.
     */
    private void startProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new PickerProgressDialog(getActivity());
            mProgressDialog.setMessage(mRes.getString(R.string.dlg_wait));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
    }

    @Override
    public void onStop() {
        BeanLog.i(TAG, "onStop");
        stopProgressDialog();
        super.onStop();
    }

    /**
     * Sets up everything that lives as long as the fragment rather than its view: the play
     * runnable, the query projection, the player, the cut folder, the scan receiver and the cut
     * dialog.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mMusicPlay = new PlayTask();

        // Column order matters. PlayTask reads index 2 directly, which is DATA (the file path) in
        // this array.
        mCursorCols = new String[] {
                AudioColumns._ID,
                AudioColumns.TITLE,
                AudioColumns.DATA,
                AudioColumns.ALBUM,
                AudioColumns.ARTIST,
                AudioColumns.ARTIST_ID,
                AudioColumns.DURATION
        };
        mRes = getActivity().getResources();

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();
        // Previews play on the ring stream, so their volume follows the ringer volume, not the
        // media volume.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        mTimerFormat = getActivity().getResources().getString(R.string.timer_format);

        // mkdirs runs only when the folder is missing. Its result is not checked, so a failure
        // only shows up later when the cut file is written.
        SDCARD_CUT_PATH = MusicPickerUtil.getFilePath()+"/"+"MusicCut"+"/";
        File file= new File(SDCARD_CUT_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner broadcasts carry a file: data URI. An IntentFilter with actions but no data
        // scheme would not match them, so the scheme is required here.
        intentFilter.addDataScheme("file");
        getActivity().registerReceiver(mScanListener, intentFilter);

        // The dialog is built once, and its positive button and play button feed mListener and
        // mCutviewPlayListener.
        mCutViewDialog = new CutViewDialog(getActivity());
        mCutViewDialog.setOnPositiveButtonClickListener(mListener);
        mCutViewDialog.setOnPlayPauseListener(mCutviewPlayListener);
    }

    /**
     * Creates the Fragment's View and wires up the cancel and OK buttons.
     *
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater,
     *      ViewGroup, Bundle)
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here, not in onCreate, because onDestroyView clears and nulls it. Each new view
        // therefore gets a fresh handler for delayed previews.
        mDelayHandler = new Handler();
        mFragmentView = inflater.inflate(R.layout.music_picker_activity, container, false);
        buttonCancel = (Button) mFragmentView.findViewById(R.id.cancel);
        buttonOk = (Button) mFragmentView.findViewById(R.id.ok);
        buttonCancel.setOnClickListener(buttonCancelListener);
        buttonOk.setOnClickListener(buttonOKListener);
        return mFragmentView;
    }

    /**
     * Called when the Fragment's View has been created.
     *
     * @see android.support.v4.app.Fragment#onViewCreated(View, Bundle)
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Runs each time the view is created. The first time it makes the adapter, with a null cursor,
     * and starts the async query. On later runs the same adapter and its loaded cursor are reused,
     * so no query is made and the loading text is hidden at once.
     */
    public void init() {
        mMusicList = (PickListView) getListView();
        mEmptyView = (TextView) mFragmentView.findViewById(R.id.empty);
        mMusicList.setEmptyView(mEmptyView);
        mMusicList.setFastScrollEnabled(false);
        mMusicList.setFastScrollAlwaysVisible(false);
        mMusicList.setVerticalScrollBarEnabled(false);
        mMusicList.setOnCreateContextMenuListener(this);
        mMusicList.setCacheColorHint(Color.TRANSPARENT);
        // Routes list touches to onTouch so a cut-view drag can follow the finger across the list.
        mMusicList.setOnTouchListener(this);
        mMusicList.setSoundEffectsEnabled(false);

        mLoadingText = (TextView) mFragmentView.findViewById(R.id.loading_toast);
        showLoadingText(View.VISIBLE);

        if (mAdapter == null) {
            mAdapter = new PickerAdapter(
                    getActivity(),
                    this,
                    mCursor,
                    new String[] {}, new int[] {});
            setListAdapter(mAdapter);

            getMusicCursor(mAdapter.getQueryHandler(), true);
        } else {
            // The adapter outlives the view and keeps a reference to the fragment, so the
            // reference is refreshed here.
            mAdapter.setFragment(this);

            mCursor = mAdapter.getCursor();
            setListAdapter(mAdapter);

            showLoadingText(View.GONE);
        }
    }

    /**
     * Called from QueryHandler.onQueryComplete; the cursor may be null after a failed query. The
     * incremental flag is not used.
     */
    public void initCursor(Cursor cursor, boolean incremental) {
        if (mAdapter != null) {
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * Builds the track query: non-empty title, flagged as music or ringtone, and not one of the
     * recordings found by getSelectRecordFileString. With init true the query is async and returns
     * null, so the list is filled later in onQueryComplete. With init false it returns a cursor at
     * once and leaves the list alone.
     */
    private Cursor getMusicCursor(PickerAdapter.QueryHandler asyncQueryHandler, boolean init) {
        if (asyncQueryHandler == null) {
            throw new IllegalArgumentException();
        }
        Cursor c = null;
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        mSortOrder = Media.TITLE_KEY;
        String where = AudioColumns.TITLE + " != ''" + " AND ("
                + AudioColumns.IS_MUSIC + " = 1 OR "
                + AudioColumns.IS_RINGTONE + " = 1" + ")";
        where += " AND _id NOT IN (" + getSelectRecordFileString() + ")";
        mSortOrder = Media.TITLE_KEY;
        c = asyncQueryHandler.query(uri, mCursorCols, where, mSortOrder, init);
        // With init true, the async query returns null, so this branch only runs if the handler
        // handed back a cursor.
        if (c != null && init)
            initCursor(c, false);
        return c;
    }

    /**
     * Clears the activity's first-entry flag and rebinds the visible rows so their radio and icon
     * state follows the current static selection flags.
     */
    public void refresh() {
        BeanLog.i(TAG, "refresh");
        MusicPickerFragmentActivity.firstEntr = false;
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear scan of the loaded cursor for the row whose _ID equals id. It returns that row's
     * position, or 0 when no row matches or the cursor is null or empty. It moves mCursor, so the
     * current row changes.
     */
    private int getCurrentPosition(long id) {
        int position = 0;
        if(mCursor!=null&&mCursor.moveToFirst()){
            BeanLog.d(TAG,"getCurrentPosition -- count = "+mCursor.getCount());
            do{
                if(id == mCursor.getLong(mCursor.getColumnIndexOrThrow(Media._ID))) {
                    position = mCursor.getPosition();
                    BeanLog.d(TAG,"audioId == id --- position = "+position);
                    return position;
                }
             }while(mCursor.moveToNext());
        }
        BeanLog.d(TAG,"getCurrentPosition -- -1");
        return position;
    }

    // 列表拖动时，把触摸事件转交给剪切视图
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Forwarding only happens while the cut view's static drag flag is set and a row has been
        // clicked. Returning false leaves the list free to handle the same event, for example to
        // scroll.
        if (cutView != null) {
            if (RecorderCutView.mListViewDrag) {
                cutView.onDragOver(event);
            }
        }
        return false;
    }

    private Handler mDelayHandler;


    /**
     * Only in silent or vibrate mode does this show a toast, built from the
     * picker_ringer_silent_mode format filled with that mode's name. Any other non-normal mode
     * fills the format with an empty string.
     */
    private void showRingerModeToast() {
        int ringerMode = mAudioManager.getRingerMode();
        if (AudioManager.RINGER_MODE_NORMAL != ringerMode) {
            String mode = "";
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                // silent mode
                mode = getString(R.string.picker_silent_mode);
            } else if (AudioManager.RINGER_MODE_VIBRATE == ringerMode) {
                // vibrate mode
                mode = getString(R.string.picker_vibrate_mode);
            }

            String s = String.format(getString(R.string.picker_ringer_silent_mode), mode);
            ToastUtil.showMessage(getActivity(), s);
        }
    }

    /**
     * Null check needed because QueryHandler can call this after the view is gone.
     */
    private void showLoadingText(int visible) {
        if (mLoadingText != null) {
            mLoadingText.setVisibility(visible);
        }
    }

    /**
     * Drops any pending delayed PlayTask so it cannot run against row views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacksAndMessages(null);
            mDelayHandler = null;
        }
    }

    /**
     * Undoes onCreate in reverse: receiver, cursor, player, audio focus, handlers and dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mScanListener);
        if (mCursor != null) {
            mCursor.close();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAdapter != null) {
            mAdapter = null;
        }

        if (mAudioFocusFlag) {
            abandonAudioFocus();
        }

        // After this, mSendUriHandler is null. The cut threads check for null before sending a
        // failure, so a cut that ends after destroy sends nothing.
        mSendUriHandler.removeCallbacksAndMessages(null);
        mSendUriHandler = null;
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacksAndMessages(null);
            mDelayHandler = null;
        }
        mCutViewDialog.dismissDialog();

    }

    /**
     * Posted by onListItemClick with a 250 ms delay. It prepares the clicked file synchronously on
     * the main thread, starts it and hands the player and the row's time views to the cut view. It
     * finishes by recording the start and end seconds the OK button compares against.
     */
    final class PlayTask implements Runnable {
        @Override
        public void run() {
            mCursor.moveToPosition(mCurrentPos);
            // Index 2 is DATA in mCursorCols, the file path of the clicked track.
            final String path = mCursor.getString(2);
            mSourcePath = path;

            // Any of the four caught exceptions leaves the player unstarted and the labels
            // unchanged, so the OK button later sees no cut range.
            if (path != null && !path.equals("")) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(path);
                    mMediaPlayer.prepare();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                mMediaPlayer.start();
                cutView.setMediaPlayer(mMediaPlayer);
                // Example: a duration of 205000 ms gives 205 s, so the end label gets minutes 3
                // and seconds 25 in the timer_format, while both the start label and the progress
                // label get 0 and 0.
                final int duration = mMediaPlayer.getDuration() / 1000;

                String endText = String.format(mTimerFormat,
                        duration / 60, duration % 60);
                String beginText = String.format(mTimerFormat,
                        0, 0);
                mBeginTv.setText(beginText);
                mProgressTv.setText(beginText);
                mEndTv.setText(endText);
                cutView.mDuration = mMediaPlayer.getDuration();
                cutView.setEndTimeTextView(mEndTv);
                cutView.setStartTimeTextView(mBeginTv);
                cutView.setProgressTv(mProgressTv);
                cutView.setPlayPauseIv(cutImageView);
                // Must come after the labels are set: it stores their values in startTime and
                // endTime as the full-track baseline.
                getCutBeginAndEndTime();
            }
        }
    }

    /**
     * Called when audio focus is lost. It stops and resets the player only if it is playing, and
     * always pauses the cut dialog's own playback.
     */
    public void stopMusicPlaying() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        if (mCutViewDialog != null) {
            mCutViewDialog.pause();
        }
    }

    /**
     * Asks for transient focus on the music stream and sets the flag so onDestroy abandons it. The
     * request's result is not checked.
     */
    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioFocusFlag = true;
    }

    public void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mAudioFocusFlag = false;
        }
    }

    /**
     * True between a focus request and its abandonment; onDestroy abandons focus only while this
     * is set.
     */
    private boolean mAudioFocusFlag = false;

    /**
     * Focus loss of either kind stops the preview through stopMusicPlaying. A ducking loss or a
     * focus gain falls to the default case and changes nothing.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // A transient or permanent loss stops the preview. Every other focus change is
                // ignored.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Stop playback
                    stopMusicPlaying();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles a row tap. Every tap requests audio focus. A row whose cut container is already
     * visible is otherwise ignored. Any other row becomes the selection: its file must exist, its
     * id and title are recorded, its views are kept for PlayTask, and a preview is scheduled.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        requestAudioFocus();
        LinearLayout cutContainer = (LinearLayout) v.findViewById(R.id.cut_container);

        // A visible cut container marks a row already in cut mode; taps on it do not restart
        // playback or change the selection.
        if (cutContainer.getVisibility() != View.VISIBLE) {
            musicSelected = true;
            MusicPickerInternalFragment.internalSelected = false;
            MusicPickerRecordFragment.recordSelected = false;
            MusicPickerFragmentActivity.firstEntr = false;
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }
            // Position and cursor row move together here. PlayTask later moves to the same
            // position to read the path.
            mCurrentPos = position;
            mCursor.moveToPosition(mCurrentPos);
            String filePath = mCursor.getString(mCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // An empty path skips the row silently. A path with no file on disk shows
            // music_file_unexist and keeps the previous selection id.
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (!file.exists()) {
                    BeanLog.d(TAG, "File is not exist");
                    ToastUtil.showMessage(getActivity(),
                            R.string.music_file_unexist);
                } else {
                    MusicPickerFragmentActivity.mAudioId = mCursor.getLong(mCursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    mTitle = mCursor.getString(mCursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    
                    // These row views belong to the tapped row. PlayTask writes into them, so they
                    // must be captured before the delayed run.
                    cutView = (RecorderCutView) v.findViewById(R.id.cutview);
                    cutView.setVisibility(View.GONE);
                    cutImageView = (ImageView) v.findViewById(R.id.icon);
                    mEndTv = (TextView) v.findViewById(R.id.endtime);
                    mBeginTv = (TextView) v.findViewById(R.id.starttime);
                    mProgressTv = (TextView) v.findViewById(R.id.playprogress);
                    cutContainer.setVisibility(View.GONE);
                    showRingerModeToast();
                    // Removing first keeps at most one preview pending.
                    mDelayHandler.removeCallbacks(mMusicPlay);
                    mDelayHandler.postDelayed(mMusicPlay, DELAY_MS_SELECTION_PLAYED);
                    // bindView gives each radio button the row's _id as its view id, and id here
                    // is the same _id from the cursor adapter. So this finds the tapped row's
                    // radio button; checking it makes its listener uncheck the previous one.
                    RadioButton rb = (RadioButton) v.findViewById((int) id);
                    if (rb != null) {
                        BeanLog.i(TAG, "rb != null");
                        rb.setChecked(true);
    
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Leaves without setting a result, so the caller gets the activity's default result.
     */
    private OnClickListener buttonCancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            abandonAudioFocus();
            musicSelected = false;
            getActivity().finish();
        }
    };


    /**
     * Parses the "m:s" text of the start and end labels into seconds and stores them as the
     * baseline. Example: "0:00" gives 0 and "3:25" gives 3*60+25 = 205. An empty minutes part
     * counts as 0, and a text with no colon is read as minutes only.
     */
    private void getCutBeginAndEndTime() {
        String[] array = mBeginTv.getText().toString().trim().split(":");
        int minute = 0, seconds = 0;
        if (!MusicPickerUtil.isStringEmpty(array[0])) {
            minute = Integer.parseInt(array[0]);
        }
        if (1 < array.length) {
            if (!MusicPickerUtil.isStringEmpty(array[1])) {
                seconds = Integer.parseInt(array[1]);
            }
        }
        startTime = minute * 60 + seconds;
        array = mEndTv.getText().toString().trim().split(":");
        if (!MusicPickerUtil.isStringEmpty(array[0])) {
            minute = Integer.parseInt(array[0]);
        }
        if (1 < array.length) {
            if (!MusicPickerUtil.isStringEmpty(array[1])) {
                seconds = Integer.parseInt(array[1]);
            }
        }
        endTime = minute * 60 + seconds;
    }

    /**
     * Baseline range in seconds, set by getCutBeginAndEndTime when playback starts. The OK button
     * compares the labels' current range with it.
     */
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Returns the picked track or cuts a clip. The label texts are parsed into seconds with the
     * same rules as getCutBeginAndEndTime. If the range still covers the baseline, the chosen URI
     * is returned. If not, the marked range is cut to a new file on a worker thread and the
     * activity stays open until the cut result arrives.
     */
    private OnClickListener buttonOKListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            abandonAudioFocus();

            String action = getActivity().getIntent().getAction();
            int hasMeorySpace = 0;
            if (MusicPickerUtil.externalMemoryAvailable() || MusicPickerUtil.internalMemoryAvailable()) {
                hasMeorySpace = 1;
            }

            int cutStartTime = 0;
            int cutEndTime = 0;

            // With no row clicked, the labels are null and both times stay 0. That passes the
            // coverage test against the default 0 baseline, so the current pick is returned.
            if (mBeginTv != null && mEndTv != null) {
                String[] array = mBeginTv.getText().toString().trim().split(":");
                int minute = 0, seconds = 0;
                if (!MusicPickerUtil.isStringEmpty(array[0])) {
                    minute = Integer.parseInt(array[0]);
                }
                if (1 < array.length) {
                    if (!MusicPickerUtil.isStringEmpty(array[1])) {
                        seconds = Integer.parseInt(array[1]);
                    }
                }
                cutStartTime = minute * 60 + seconds;

                array = mEndTv.getText().toString().trim().split(":");
                if (!MusicPickerUtil.isStringEmpty(array[0])) {
                    minute = Integer.parseInt(array[0]);
                }
                if (1 < array.length) {
                    if (!MusicPickerUtil.isStringEmpty(array[1])) {
                        seconds = Integer.parseInt(array[1]);
                    }
                }
                cutEndTime = minute * 60 + seconds;
            }

            // Example: baseline 0 to 205. If the start label now reads "0:10", then 10 > 0 and a
            // cut follows. If the labels still read "0:00" and "3:25", nothing is cut.
            if (!(cutStartTime <= startTime && cutEndTime >= endTime)) {
                // With neither storage reported available, no cut is tried: a toast shows and the
                // activity finishes without a result.
                if (hasMeorySpace == 0) {
                    BeanLog.i(TAG, "!isAv");
                    Toast.makeText(getActivity(), R.string.sdcard_missing_message, Toast.LENGTH_SHORT)
                            .show();
                    musicSelected = false;
                    getActivity().finish();
                    return;
                }

                startProgressDialog();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        BeanLog.i(TAG, "ok onclick");
                        // The labels are read again here, on the worker thread, at the moment the
                        // cut begins.
                        String[] array = mBeginTv.getText().toString().trim().split(":");
                        int minute = 0, seconds = 0;
                        if (!MusicPickerUtil.isStringEmpty(array[0])) {
                            minute = Integer.parseInt(array[0]);
                        }
                        if (1 < array.length) {
                            if (!MusicPickerUtil.isStringEmpty(array[1])) {
                                seconds = Integer.parseInt(array[1]);
                            }
                        }
                        int startTime = minute * 60 + seconds;

                        array = mEndTv.getText().toString().trim().split(":");
                        if (!MusicPickerUtil.isStringEmpty(array[0])) {
                            minute = Integer.parseInt(array[0]);
                        }
                        if (1 < array.length) {
                            if (!MusicPickerUtil.isStringEmpty(array[1])) {
                                seconds = Integer.parseInt(array[1]);
                            }
                        }
                        int endTime = minute * 60 + seconds;

                        BeanLog.i(TAG, "mp3FileCut startTime: " + startTime);
                        BeanLog.i(TAG, "mp3FileCut endTime: " + endTime);

                        try {
                            String audioName = MusicPickerUtil.getAudioNameById(getActivity(),
                                    MusicPickerFragmentActivity.mAudioId);
                            audioTitle = MusicPickerUtil.getAudioTitleById(getActivity(),
                                    MusicPickerFragmentActivity.mAudioId);
                            String inputPath = MusicPickerUtil.getAudioPathById(getActivity(),
                                    MusicPickerFragmentActivity.mAudioId);
                            BeanLog.i(TAG, "audioName is = " + audioName);
                            BeanLog.i(TAG, "inputPath is = " + inputPath);
                            BeanLog.i(TAG, "outputPath is = " + SDCARD_CUT_PATH + audioName);
                            // Example: audioName "song.mp3" and audioTitle "Song" give
                            // SDCARD_CUT_PATH + "Song" + the cut_copy string + ".mp3". The
                            // extension is copied from the source file's name.
                            cutName = SDCARD_CUT_PATH + audioTitle + mRes.getString(R.string.cut_copy)
                                    + audioName.substring(audioName.lastIndexOf("."), audioName.length());

                            BeanLog.d(TAG, "cutName is = " + cutName);
                            final File dstFile = new File(cutName);

                            CheapSoundFile soundFile = CheapSoundFile.create(inputPath);
                            mMp3Parse = new Mp3Parse();
                            mMp3Parse.setSoundFile(soundFile);

                            // start cut file
                            int startFrame = mMp3Parse.secondsToFrames(startTime);
                            // The end point is rounded up by half a second before conversion, so
                            // the clip runs slightly past the label's whole second.
                            int endFrame = mMp3Parse.secondsToFrames(endTime + 0.5);
                            // Set before WriteFile so the scan broadcast for the new file, if it
                            // arrives, counts as this cut's success. Any exception resets it and
                            // reports failure instead.
                            isCutSuccess = true;
                            soundFile.WriteFile(getActivity().getApplicationContext(), dstFile, startFrame, endFrame
                                    - startFrame);
                        } catch (Exception e) {
                            isCutSuccess = false;
                            if (mSendUriHandler != null) {
                                mSendUriHandler.sendEmptyMessage(MSG_CUT_MUSIC_FAIL);
                            }
                        }
                    }
                }).start();
            } else {
                // Only a pick request gets a result URI. Any other action just finishes.
                if ("android.intent.action.MUSIC_PICK".equals(action) || "android.intent.action.PICK".equals(action)) {
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // The sibling internal fragment's flag switches the URI to internal storage,
                    // while the id comes from the shared activity field.
                    if (MusicPickerInternalFragment.internalSelected) {
                        uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                    }
                    // The "none" entry uses the fixed id NONE_VIEW_ID, and picking it returns
                    // RESULT_OK with no data URI.
                    if (PickerAdapter.NONE_VIEW_ID == MusicPickerFragmentActivity.mAudioId) {// 选中“无”设置无声
                        getActivity().setResult(Activity.RESULT_OK, new Intent().setData(null));
                    } else {
                        getActivity()
                                .setResult(
                                        Activity.RESULT_OK,
                                        new Intent().setData(ContentUris.withAppendedId(uri,
                                                MusicPickerFragmentActivity.mAudioId)));
                    }
                    BeanLog.i(TAG, "URL : " + ContentUris.withAppendedId(uri, MusicPickerFragmentActivity.mAudioId));
                }
                musicSelected = false;
                getActivity().finish();
            }
        }
    };


    /**
     * Drives the progress label through mUpdateTimer.
     */
    final Handler mHandler = new Handler();
    Runnable mUpdateTimer = new Runnable() {
        public void run() {
            updateTimerView();
        }
    };

    /**
     * Shows the playback position as minutes and seconds and posts itself again after 1000 ms
     * while the player is playing. The chain stops by itself on the first tick after playback
     * stops. Example: position 65400 ms gives 65 s, shown as 1 and 5.
     */
    public void updateTimerView() {
        String timerFormat;

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                long time = mMediaPlayer.getCurrentPosition();
                time = time / 1000;// ms->s

                timerFormat = String.format(mTimerFormat, time / 60, time % 60);
                mProgressTv.setText(timerFormat);
                mHandler.postDelayed(mUpdateTimer, 1000);
            }
        }
    }

    /**
     * True only when the text after the last dot is "mp3" in any case. Example: "a.MP3" gives true
     * and "a.m4a" gives false. A name without a dot is compared whole, and null or empty gives
     * false.
     */
    public boolean mp3FileCanCut(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            int fileLength = filePath.lastIndexOf(".");
            String musicFormat = filePath.substring(fileLength + 1);

            if (musicFormat.equalsIgnoreCase("mp3")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Cuts the range picked in the cut dialog, given in seconds, from mSourcePath on a worker
     * thread. It follows the same steps as the OK-button cut: a half-second pad at the end,
     * isCutSuccess set before writing, and a failure message on any exception.
     */
    private CutViewDialog.IPositiveButtonClickListener mListener = new CutViewDialog.IPositiveButtonClickListener() {

        @Override
        public void onPositiveButtonClick(final int starttime, final int endtime) {
            startProgressDialog();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        CheapSoundFile soundFile = CheapSoundFile.create(mSourcePath);
                        // Unlike the OK-button cut, the output name is built from mTitle and
                        // always ends in ".mp3". icon clicks only open the dialog for mp3 files.
                        cutName = SDCARD_CUT_PATH + mTitle + getResources().getString(R.string.cut_copy)
                                + ".mp3";
                        BeanLog.d("test", "cutName = " + cutName);
                        final File dstFile = new File(cutName);
                        mMp3Parse = new Mp3Parse();
                        mMp3Parse.setSoundFile(soundFile);

                        // start cut file
                        int startFrame = mMp3Parse.secondsToFrames(starttime);
                        int endFrame = mMp3Parse.secondsToFrames(endtime + 0.5);
                        isCutSuccess = true;
                        soundFile.WriteFile(getActivity().getApplicationContext(), dstFile, startFrame, endFrame
                                - startFrame);

                    } catch (Exception e) {
                        e.printStackTrace();
                        isCutSuccess = false;
                        if (mSendUriHandler != null) {
                            mSendUriHandler.sendEmptyMessage(MSG_CUT_MUSIC_FAIL);
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Builds a subquery of _id values for the excluded recordings. These are files whose parent
     * folder's path equals one of the recording directories and whose MIME type is amr, wav or
     * mpeg. getMusicCursor puts it inside "_id NOT IN (...)".
     */
    private String getSelectRecordFileString() {
        ArrayList<String> dirList = RecordUtil.getRecordFileDirectories();
        StringBuilder where = new StringBuilder();
        if (dirList != null) {
            for (int i = 0; i < dirList.size(); i++) {
                // Quotes in the path are doubled so it stays a single SQL literal
                String dir = String.valueOf(dirList.get(i)).replace("'", "''");
                if (i == 0) {
                    where.append("(" + MediaStore.Audio.Media.DATA
                            + " = \'"
                            + dir + "\'");
                } else {
                    where.append(" OR " + MediaStore.Audio.Media.DATA
                            + " = \'"
                            + dir + "\'");
                }
            }
            where.append(")");
        }
        // Finds the folder rows themselves by exact DATA match. The outer query then selects the
        // files whose PARENT is one of those ids.
        String parent_id = "SELECT _id FROM  files WHERE "
                + where.toString();
        String newWhere = "SELECT _id FROM  files WHERE "
                + (MediaStore.Files.FileColumns.PARENT + " IN (" + " " + parent_id + " )" + " AND ")
                + "(mime_type = 'audio/amr' OR mime_type = 'audio/x-wav' OR mime_type = 'audio/mpeg')";
        return newWhere;
    }

    /**
     * Binds the track cursor to rows that show title, artist, a radio button and a cut icon. It
     * keeps a single checked radio button through selectedId and the shared selected audio id. It
     * also owns the QueryHandler that loads the cursor.
     */
    final class PickerAdapter extends SimpleCursorAdapter implements
            SectionIndexer {
        /**
         * Fixed id for the "none" choice. The OK button returns a null data URI when the selected
         * audio id equals it.
         */
        static final int NONE_VIEW_ID = 10000; 
        private int currentId;
        /**
         * View id, equal to the row's _id, of the radio button checked last. -1 means none. The
         * checked-change listener uses it to uncheck the previous button.
         */
        private int selectedId = -1;
        private final String unknownArtist;
        int titleColumn;
        int artistColumn;
        int durationColumn;
        int idColumn;
        int audioIdColumn;

        private final StringBuilder titleBuilder = new StringBuilder();
        private MusicPickerFragment fragment = null;
        private Activity activity;
        private AlphabetIndexer alphabetIndexer;
        private QueryHandler queryHandler;

        /**
         * Constructor of <code>PickerAdapter</code>
         **/
        public PickerAdapter(Activity context, MusicPickerFragment fragment,
                Cursor cursor, String[] from, int[] to) {
            // The cursor is usually null at this point, so bindColumns skips it. Columns and the
            // indexer are bound when changeCursor delivers the query result.
            super(context, R.layout.music_list_item, cursor, from, to);
            this.activity = context;
            this.fragment = fragment;
            bindColumns(cursor);
            unknownArtist = context.getString(R.string.unknown_artist_name);
            queryHandler = new QueryHandler(context.getContentResolver());
        }

        /**
         * Lets a reused adapter point at the fragment whose view was recreated.
         */
        public final void setFragment(MusicPickerFragment fragment) {
            this.fragment = fragment;
        }

        public final QueryHandler getQueryHandler() {
            return queryHandler;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#newView(Context, Cursor,
         * ViewGroup)
         */
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Looks the row's child views up once and caches them in a ViewHolder tag, so bindView
            // avoids findViewById on every rebind.
            View itemView = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) itemView.findViewById(R.id.icon);
            holder.cutContainer = (LinearLayout) itemView.findViewById(R.id.cut_container);
            holder.cutView = (RecorderCutView) itemView.findViewById(R.id.cutview);
            holder.line1 = (TextView) itemView.findViewById(R.id.line1);
            holder.line2 = (TextView) itemView.findViewById(R.id.line2);
            holder.radioButton = (RadioButton) itemView.findViewById(R.id.radio);
            holder.line1Buffer = new CharArrayBuffer(100);
            holder.line2Buffer = new char[200];
            itemView.setTag(holder);
            return itemView;
        }

        /**
         * Caches column indexes for the new cursor and keeps the alphabet indexer pointing at it.
         * A null cursor leaves the old indexes and indexer untouched.
         */
        private void bindColumns(Cursor cursor) {
            if (cursor != null) {
                titleColumn = cursor.getColumnIndexOrThrow(MediaColumns.TITLE);
                artistColumn = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
                durationColumn = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
                idColumn = cursor.getColumnIndexOrThrow(AudioColumns._ID);
                try {
                    // Playlist-member cursors have an AUDIO_ID column. The media query here does
                    // not, so the lookup throws and _ID is used instead.
                    audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                } catch (IllegalArgumentException ex) {
                    audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                }

                // The indexer is created once on the title column and retargeted on later cursor
                // swaps.
                if (alphabetIndexer != null) {
                    alphabetIndexer.setCursor(cursor);
                } else {
                    String alpha = fragment.getString(R.string.fast_scroll_alphabet);
                    alphabetIndexer = new AlphabetIndexer(cursor, titleColumn, alpha);
                }
            }
        }

        /**
         * Update view based on cursor position
         *
         * @param view to populate
         * @param context to use
         * @param cursor with cursor to use
         */
        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            BeanLog.i(TAG, "bindView_begin");
            super.bindView(view, context, cursor);
            ViewHolder holder = (ViewHolder) view.getTag();
            // Row state is keyed on this _id. It becomes the radio button's view id and is
            // compared with selectedId and the shared selected audio id.
            currentId = cursor.getInt(idColumn);
            cursor.copyStringToBuffer(titleColumn, holder.line1Buffer);
            holder.line1.setText(holder.line1Buffer.data, 0,
                    holder.line1Buffer.sizeCopied);

            final StringBuilder builder = titleBuilder;
            // Reset the temporary buffer used to store the artist name.
            builder.delete(0, builder.length());
            // Query the media for an artist name associate to the given track
            // id.
            final String artist = cursor.getString(artistColumn);
            // A null artist, or the media store's unknown marker, shows the unknown_artist_name
            // string.
            if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                builder.append(unknownArtist);
            } else {
                builder.append(artist);
            }
            final int secondLineLength = builder.length();
            // Example: the buffer starts at 200 chars, so a 250-char artist name makes it grow to
            // 250. It never shrinks.
            if (holder.line2Buffer.length < secondLineLength) {
                // Expand and reinitialize the array if necessary.
                holder.line2Buffer = new char[secondLineLength];
            }
            builder.getChars(0, secondLineLength, holder.line2Buffer, 0);
            holder.line2.setText(holder.line2Buffer, 0, secondLineLength);
            // The icon acts on the shared selected audio id, not on this row's id. Icons are
            // hidden on every row except the selected one, so the two normally match.
            holder.icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BeanLog.i(TAG, "cutImageView-onClick");
                    String cutAudioName = MusicPickerUtil.getAudioNameById(getActivity(),
                            MusicPickerFragmentActivity.mAudioId);
                    mSourcePath = MusicPickerUtil.getAudioPathById(getActivity(),
                            MusicPickerFragmentActivity.mAudioId);
                    mTitle = MusicPickerUtil.getAudioTitleById(getActivity(),
                            MusicPickerFragmentActivity.mAudioId);

                    final int duration = (int) MusicPickerUtil.getDurationById(getActivity(),
                            MusicPickerFragmentActivity.mAudioId);
                    BeanLog.d("test", "duration = " + duration);

                    // Cutting needs an mp3 name and a positive stored duration. Otherwise cut_fail
                    // is shown and the dialog stays closed.
                    if (!(mp3FileCanCut(cutAudioName) && duration > 0)) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.cut_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            BeanLog.i("zl", "play onClick");
                        }
                        mCutViewDialog.createDialog(mSourcePath, duration, mTitle);
                    }
                }
            });

            // Tying the view id to the row id lets onListItemClick and the listener below find
            // this row's button with findViewById.
            holder.radioButton.setId(currentId);

            // Keeps one button checked. Checking a button unchecks the one recorded in selectedId,
            // if its view still exists, and then records this one.
            holder.radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (selectedId != -1) {
                            RadioButton rb = (RadioButton) activity
                                    .findViewById(selectedId);
                            if (rb != null)
                                rb.setChecked(false);
                        }
                        selectedId = buttonView.getId();
                    }
                }
            });
            // Order of the three checks below matters: a later check overrides an earlier one. The
            // local selection sets the state first, a selection in a sibling fragment then
            // unchecks everything, and the shared selected id finally re-checks its own row.
            if (currentId == selectedId) {
                holder.radioButton.setChecked(true);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.radioButton.setChecked(false);
                holder.icon.setVisibility(View.GONE);
                holder.cutContainer.setVisibility(View.GONE);
            }
            if (MusicPickerInternalFragment.internalSelected || MusicPickerRecordFragment.recordSelected) {
                holder.radioButton.setChecked(false);
                holder.icon.setVisibility(View.GONE);
                holder.cutContainer.setVisibility(View.GONE);
            }
            // On a row that does not match the shared id, the icon is always hidden, even if
            // selectedId matched above.
            if (MusicPickerFragmentActivity.mAudioId == currentId) {
                BeanLog.i(TAG, "MusicPickerFragmentActivity.firstEntr");
                holder.radioButton.setChecked(true);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }


        /*
         * (non-Javadoc)
         * @see
         * android.widget.CursorAdapter#changeCursor(android.database.Cursor
         * )
         */
        @Override
        public final void changeCursor(Cursor cursor) {
            // While the activity is finishing, an arriving cursor is closed and replaced with
            // null. The list then drops its data instead of holding an open cursor.
            if (MusicPickerFragment.this.getActivity().isFinishing()
                    && cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Passing the cursor already held does nothing. Otherwise the fragment's copy is
            // updated first, then the base adapter swaps cursors, which also closes the old one,
            // and then the columns are rebound.
            if (cursor != fragment.mCursor) {
                fragment.mCursor = cursor;
                super.changeCursor(cursor);
                bindColumns(cursor);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.widget.SectionIndexer#getPositionForSection(int)
         */
        @Override
        public final int getPositionForSection(int section) {
            // Before the first cursor arrives there is no indexer, so section 0 maps to position
            // 0, and getSectionForPosition below gives -1.
            return alphabetIndexer != null ? alphabetIndexer
                    .getPositionForSection(section) : 0;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.widget.SectionIndexer#getSectionForPosition(int)
         */
        @Override
        public final int getSectionForPosition(int position) {
            return alphabetIndexer != null ? alphabetIndexer
                    .getSectionForPosition(position) : -1;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.SectionIndexer#getSections()
         */
        @Override
        public final Object[] getSections() {
            // With no indexer there is a single blank section.
            return alphabetIndexer != null ? alphabetIndexer.getSections()
                    : new String[] {
                            " "
                    };
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#getView(int, View,
         * ViewGroup)
         */
        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            // Every row gets a transparent background once data is loaded, matching the list's
            // transparent cache hint.
            View view = super.getView(position, convertView, parent);
            if (getCursor() != null) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                    BeanLog.i(TAG, "getview_end");
                }
            return view;
        }

        /**
         * Runs the track query in two steps. The first query is capped at 100 rows so the list
         * shows quickly. If the cap is reached, a second, uncapped query replaces the result.
         */
        final class QueryHandler extends AsyncQueryHandler {

            public QueryHandler(ContentResolver cr) {
                super(cr);
            }

            /*
             * (non-Javadoc)
             * @see
             * android.content.AsyncQueryHandler#onQueryComplete(int,
             * Object, android.database.Cursor)
             */
            @Override
            protected final void onQueryComplete(int token, Object cookie,
                    Cursor cursor) {
                // Any query result hides the loading text and swaps the cursor in, including a
                // null one after a failed query.
                showLoadingText(View.GONE);
                if (cursor == null) {
                    // query error, change cursor as null after
                    fragment.initCursor(cursor, cookie != null);

                } else {
                    fragment.initCursor(cursor, cookie != null);
                }
                // Only the capped first query (token 0, with its QueryArgs cookie) can lead to a
                // follow-up. The uncapped query has token 1 and no cookie, so it ends here.
                if (token != 0 || cookie == null || cursor == null) {
                    return;
                }
                // A cursor closed inside changeCursor, because the activity was finishing, stops
                // the chain.
                if (cursor.isClosed()) {
                    return;
                }
                final int count = cursor.getCount();

                // The first query was limited to 100 rows; if it filled the
                // limit, query again without the limit.
                final String countDesired = "100";
                if (count < Integer.valueOf(countDesired).intValue()) {
                    return;
                }
                // Example: 100 rows back from the capped query means there may be more, so the
                // same query runs again without the limit. 37 rows means all were loaded, and
                // nothing more runs.
                final QueryArgs args = (QueryArgs) cookie;
                startQuery(1, null, args.uri, args.projection,
                        args.selection, args.selectionArgs,
                        args.sortOrder);
            }

            /**
             * With init true this starts the capped async query and returns null at once; results
             * arrive in onQueryComplete. With init false it queries synchronously through
             * MusicUtils and returns that cursor, which may be null.
             */
            public final Cursor query(Uri uri, String[] projection,
                    String selection, String sortOrder, boolean init) {
                if (init) {

                    // The limit goes only on the URI of the first query. QueryArgs keeps the plain
                    // URI for the uncapped follow-up.
                    final Uri queryUri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                    final QueryArgs args = new QueryArgs();
                    args.uri = uri;
                    args.projection = projection;
                    args.selection = selection;
                    args.selectionArgs = null;
                    args.sortOrder = sortOrder;
                    startQuery(0, args, queryUri, projection, selection, null,
                            sortOrder);
                } else {
                    final Cursor c = MusicUtils.query(fragment.getActivity(), uri,
                            projection, selection, null, sortOrder);
                    return c == null ? null : c;
                }
                return null;
            }


            /**
             * Cookie for the first query. It carries the plain query parameters so onQueryComplete
             * can repeat the query without the cap.
             */
            final class QueryArgs {
                public Uri uri;
                public String[] projection;
                public String selection;
                public String[] selectionArgs;
                public String sortOrder;
            }
        }

        /**
         * Per-row cache of child views and text buffers, stored in the row's tag by newView.
         */
        final class ViewHolder {
            ImageView icon;
            LinearLayout cutContainer;
            RecorderCutView cutView;
            TextView line1;
            TextView line2;
            RadioButton radioButton;
            char[] line2Buffer;
            CharArrayBuffer line1Buffer;
        }
    }

    /**
     * Playback started from the cut dialog asks for audio focus the same way a list click does, so
     * a later focus loss stops it through stopMusicPlaying.
     */
    private CutViewDialog.IPlayPauseListener mCutviewPlayListener = new CutViewDialog.IPlayPauseListener() {

        @Override
        public void onPlay() {
            requestAudioFocus();
        }

    };
}
