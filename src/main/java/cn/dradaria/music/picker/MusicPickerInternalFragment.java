/*
 * Lists internal-storage sounds of one kind (alarm, notification or ringtone) as a single-choice
 * list, with one extra row at the top, previews a tapped sound after a short delay, and returns
 * the chosen sound's URI to the calling activity. onCreate chooses the filter column from the host
 * activity's music type, and init then queries MediaStore and puts the extra row in front of the
 * results. A tap stores the row's id in the activity's static mAudioId and posts
 * RingtonePlayRunnable on the handler. OK builds the result from that shared id, and static flags
 * from the sibling fragments decide which base URI is used.
 */
package cn.dradaria.music.picker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerInternalFragment extends ListFragment {

    public static final String TAG = "MusicPickerInternalFragment";
    /**
     * Base URI written into the extra row; it is parsed as column 2 in the same way as the real
     * rows.
     */
    public static final String URI = "content://media/internal/audio/media";

    /**
     * The third entry is a quoted literal, so each row's column 2 holds the internal content URI
     * as text. getUriFromCursor reads index 0 (id) and index 2 (base URI) by position, so this
     * order must not change.
     */
    private static final String[] INTERNAL_COLUMNS = { MediaStore.Files.FileColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
            MediaStore.Audio.AudioColumns.TITLE_KEY };

    private View mFragmentView;

    /**
     * Static, so it outlives this instance. It is set true by a tap and cleared by OK or Cancel,
     * and bindView reads it to restore the checked row.
     */
    public static boolean internalSelected = false;

    private Button buttonCancel;
    private Button buttonOk;

    private InternalListAdapter mAdapter;

    private ListView mInternalList;

    private RingtonePlayRunnable mRingtonePlay;

    private Ringtone mRingtone;

    private Cursor mCursor;

    private List<String> mFilterColumns = new ArrayList<String>();

    /**
     * Column names for the one-row MatrixCursor. They match INTERNAL_COLUMNS in count and order,
     * so positional reads and the _ID and TITLE lookups work on both parts of the merged cursor.
     */
    private String[] mSilentItem = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            "content://media/internal/audio/media",
            MediaStore.Audio.AudioColumns.TITLE_KEY};

    /**
     * Each tap removes any pending preview before posting a new one, so in a burst of taps within
     * 250 ms only the last one plays.
     */
    private static final int DELAY_MS_SELECTION_PLAYED = 250;

    private AudioManager mAudioManager;

    /**
     * Set by requestAudioFocus, so onDestroy gives up focus only when a preview has requested it.
     */
    private boolean mAudioFocusFlag = false;

    private Handler mHandler;

    /**
     * Static and set from outside. It picks the extra row's label and decides whether tapping that
     * row previews the default ringtone.
     */
    private static boolean mIsFromContactEditor = false;

    public static void setFromContactEditorFlag(boolean b) {
        mIsFromContactEditor = b;

    }

    public boolean getFromContactEditorFlag() {
        return mIsFromContactEditor;
    }

    /**
     * Cancel stops any preview, gives up focus and finishes without setting a result.
     */
    private View.OnClickListener buttonCancelListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            abandonAudioFocus();
            if (mRingtone != null) {
                if (mRingtone.isPlaying()) {
                    mRingtone.stop();
                }
            }
            getActivity().finish();
            internalSelected = false;
        }
    };

    private View.OnClickListener buttonOKListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            abandonAudioFocus();
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }

            // Only the two pick actions produce a result. For any other action the click stops the
            // preview and the activity stays open.
            String action = getActivity().getIntent().getAction();
            if ("android.intent.action.MUSIC_PICK".equals(action) || Intent.ACTION_PICK.equals(action)) {
                Uri Url = null;
                if (MusicPickerFragment.musicSelected || MusicPickerRecordFragment.recordSelected) {
                    Url = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    Url = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                }

                // 10000 is the id of the extra "silent"/"custom ring" row
                if (10000L == MusicPickerFragmentActivity.mAudioId) {
                    // The extra first row has no media file, so it is returned as a null data URI.
                    getActivity().setResult(Activity.RESULT_OK, new Intent().setData(null));
                } else {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Url, MusicPickerFragmentActivity.mAudioId)));
                }

                internalSelected = false;

                BeanLog.i(TAG, "URL : " + ContentUris.withAppendedId(Url, MusicPickerFragmentActivity.mAudioId));
                getActivity().finish();
            }
        }
    };

    /**
     * A transient or permanent focus loss stops the preview. Every other focus change is ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS :
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT :
                    stopAnyPlayingRingtone();
                    break;
                default :
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRingtonePlay = new RingtonePlayRunnable();
        // The list is created non-null when the field is declared. Clearing it stops a second
        // onCreate from adding a second filter column.
        if (null != mFilterColumns) {
            mFilterColumns.clear();
        }
        // mMusicType 4 filters on IS_ALARM, 2 filters on IS_NOTIFICATION, and any other value
        // filters on IS_RINGTONE.
        if (4 == MusicPickerFragmentActivity.mMusicType) {
            mFilterColumns.add(MediaStore.Audio.AudioColumns.IS_ALARM);
        } else if (2 == MusicPickerFragmentActivity.mMusicType) {
            mFilterColumns.add(MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        } else {
            mFilterColumns.add(MediaStore.Audio.AudioColumns.IS_RINGTONE);
        }

    }

    @Override
    public void onStop() {
        BeanLog.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops any pending preview. A null handler also makes onListItemClick return early until
        // onCreateView creates a new one.
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopAnyPlayingRingtone();

        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Closing the MergeCursor also closes the MediaStore cursor it wraps.
        if (null != mCursor) {
            mCursor.close();
            mCursor = null;
        }

        mAdapter = null;

        if (mAudioFocusFlag) {
            abandonAudioFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new Handler is created for each view, so previews are posted to the thread that
        // creates the view.
        mHandler = new Handler();
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mFragmentView = inflater.inflate(R.layout.internal_fragment, container, false);

        buttonCancel = (Button) mFragmentView.findViewById(R.id.cancel);
        buttonOk = (Button) mFragmentView.findViewById(R.id.ok);
        BeanLog.i(TAG, "internalSelected is " + internalSelected);

        buttonCancel.setOnClickListener(buttonCancelListener);
        buttonOk.setOnClickListener(buttonOKListener);
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        mInternalList = getListView();
        mInternalList.setFastScrollEnabled(false);
        mInternalList.setFastScrollAlwaysVisible(false);
        mInternalList.setVerticalScrollBarEnabled(false);
        mInternalList.setOnCreateContextMenuListener(this);
        mInternalList.setCacheColorHint(0);
        mInternalList.setSmoothScrollbarEnabled(true);
        mInternalList.setSoundEffectsEnabled(false);
        // mAdapter is cleared only in onDestroy, so when the view is recreated the existing
        // adapter and cursor are reused instead of querying again.
        if (mAdapter == null) {
            mCursor = getInternalRingtones();
            mCursor = mergerCursor(mCursor, mSilentItem);
            mAdapter = new InternalListAdapter(getActivity(), R.layout.internal_list_item,
                    mCursor, new String[]{}, new int[]{});
            setListAdapter(mAdapter);
        } else {
            mAdapter.setActivity(this);
            mCursor = mAdapter.getCursor();
            setListAdapter(mAdapter);
        }
    }

    /**
     * Transient focus on the music stream. mAudioFocusListener stops the preview if focus is lost.
     */
    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mAudioFocusFlag = true;
    }

    public void abandonAudioFocus() {
        if (null != mAudioManager) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mAudioFocusFlag = false;
        }
    }

    /**
     * Joins the columns with OR, taking them from last to first. For example, ["a","b"] gives
     * "(b=1 or a=1)" and ["is_ringtone"] gives "(is_ringtone=1)". An empty list gives "()", and
     * null gives a null selection, which applies no filter.
     */
    private static String constructBooleanTrueWhereClause(List<String> filterColumns) {

        if (filterColumns == null) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();

        whereClause.append("(");

        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            whereClause.append(filterColumns.get(i)).append("=1 or ");
        }

        if (filterColumns.size() > 0) {
            // drop the trailing " or "
            whereClause.setLength(whereClause.length() - 4);
        }

        whereClause.append(")");

        return whereClause.toString();
    }

    private Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // managedQuery ties the cursor's lifecycle to the activity.
        Cursor c = getActivity().managedQuery(uri, projection, selection, selectionArgs, sortOrder);
        return c;
    }

    private Cursor getInternalRingtones() {
        return query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS,
                constructBooleanTrueWhereClause(mFilterColumns), null,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private static Uri getUriFromCursor(Cursor cursor) {
        Uri audioUri = null;

        if (null != cursor && !cursor.isClosed()) {
            audioUri = ContentUris.withAppendedId(Uri.parse(cursor.getString(2)), cursor.getLong(0));
        }

        return audioUri;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BeanLog.i(TAG, "onListItemClick-position is = " + position);

        // mHandler is null after onDestroyView, so taps that arrive between view teardown and
        // recreation are ignored.
        if (null == mCursor || null == mHandler) {
            return;
        } else {
            if (null != mRingtone) {
                mRingtone.stop();
                mRingtone = null;
            }
            // Marks the internal tab as the owner of the selection and clears the flags of the
            // other tabs, so OK uses the internal base URI.
            internalSelected = true;
            MusicPickerFragment.musicSelected = false;
            MusicPickerRecordFragment.recordSelected = false;
            MusicPickerFragmentActivity.firstEntr = false;

            mCursor.moveToPosition(position);

            // OK reads this static id. The extra row yields 10000, which OK turns into null data.
            MusicPickerFragmentActivity.mAudioId = mCursor.getLong(mCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

            // bindView sets each radio button's view id to its row's audio id. The adapter's item
            // id is that same _ID value, so this lookup finds the row's radio button.
            RadioButton rb = (RadioButton) v.findViewById((int) id);

            if (rb != null) {
                BeanLog.i(TAG, "rb != null");
                rb.setChecked(true);
            }

            showRingerModeToast();

            mHandler.removeCallbacks(mRingtonePlay);

            // The runnable reads this position when it runs, so a later tap replaces the pending
            // target.
            mCurrentPosition = position;
            mHandler.postDelayed(mRingtonePlay, DELAY_MS_SELECTION_PLAYED);
        }
    }

    /**
     * Puts a one-row cursor (id 10000, label, URI, empty title key) in front of the query results.
     * Position 0 is therefore always the extra row, and each real sound sits one position later
     * than in the query.
     */
    private Cursor mergerCursor(Cursor sortCursor, String[] array) {
        MatrixCursor sliEnt = new MatrixCursor(array);
        if (getFromContactEditorFlag()) {
            sliEnt.addRow(new Object[]{Integer
                    .valueOf(10000),
                    getString(R.string.custom_ring), URI,
                    ""});
        } else {
            sliEnt.addRow(new Object[]{Integer
                    .valueOf(10000),
                    getString(R.string.silent), URI,
                    ""});
        }

        Cursor[] cur = new Cursor[2];
        cur[0] = sliEnt;
        cur[1] = sortCursor;
        Cursor mergerCursor = new MergeCursor(cur);
        return mergerCursor;
    }

    private int mCurrentPosition = 0;

    /**
     * Runs on the handler after the delay and plays the sound at mCurrentPosition.
     */
    final class RingtonePlayRunnable implements Runnable {

        @Override
        public final void run() {
            BeanLog.d("RingtonePlay", "RingtonePlay run");
            // onDestroy closes mCursor, so a run that fires after that does nothing.
            if (!mCursor.isClosed()) {
                requestAudioFocus();
                // Position 0 is the extra row. It plays the default ringtone only in
                // contact-editor mode. Otherwise mRingtone is still null from the tap, so nothing
                // plays, although audio focus has already been requested.
                if (0 == mCurrentPosition) {
                    if (getFromContactEditorFlag()) {
                        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        mRingtone = RingtoneManager.getRingtone(getActivity(), defaultUri);
                    }
                } else {
                    mCursor.moveToPosition(mCurrentPosition);
                    mRingtone = RingtoneManager.getRingtone(getActivity(),
                            getUriFromCursor(mCursor));
                }

                if (null != mRingtone) {
                    BeanLog.i(TAG, "mRingtone.play()");
                    mRingtone.play();
                }
            }
        }
    };

    /**
     * Stops playback but keeps the Ringtone object, which onListItemClick replaces on the next
     * tap.
     */
    public void stopAnyPlayingRingtone() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    /**
     * Rebinds the visible rows so their radio buttons are checked again from the current static
     * flags.
     */
    public void refresh() {
        BeanLog.i(TAG, "refresh");
        MusicPickerFragmentActivity.firstEntr = false;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a toast when the ringer mode is not normal. The silent and vibrate modes fill in their
     * own names; any other mode fills in an empty string.
     */
    private void showRingerModeToast() {
        int ringerMode = mAudioManager.getRingerMode();
        if (AudioManager.RINGER_MODE_NORMAL != ringerMode) {
            String picker_set_modle = "";
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                picker_set_modle = getString(R.string.picker_silent_mode);
            } else if (AudioManager.RINGER_MODE_VIBRATE == ringerMode) {
                picker_set_modle = getString(R.string.picker_vibrate_mode);
            }
            ToastUtil.showMessage(getActivity(), String.format(
                    getString(R.string.picker_ringer_silent_mode), picker_set_modle));
        }

    }

    /**
     * Binds a title and a RadioButton to each row. The button's view id is the row's audio id, and
     * single selection is enforced by hand through temp.
     */
    public class InternalListAdapter extends SimpleCursorAdapter {
        /**
         * View id (equal to the audio id) of the radio button checked last, or -1 if none is
         * checked.
         */
        private int temp = -1;
        private int mTitleIdx;
        private int audioId;
        private String filename;
        private int audioIdIdx;
        private Activity activity;

        public InternalListAdapter(Activity activity, int layout, Cursor cursor, String[] from, int[] to) {
            super(activity, layout, cursor, from, to);
            this.activity = activity;
            getColumnIndices(cursor);
        }

        public class ViewHolder {
            TextView file_title;
            RadioButton radioButton;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.file_title = (TextView) view.findViewById(R.id.text_Title1);
            holder.radioButton = (RadioButton) view.findViewById(R.id.radio);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            BeanLog.i(TAG, "bindView");

            super.bindView(view, context, cursor);
            ViewHolder holder = (ViewHolder) view.getTag();
            filename = cursor.getString(mTitleIdx);
            // The id is read as an int and used as a view id. The extra row gives 10000.
            audioId = cursor.getInt(audioIdIdx);

            holder.file_title.setText(filename);
            holder.radioButton.setId(audioId);

            // Rows are recycled, so the listener is set again on every bind. It can uncheck the
            // previous button only while that row is on screen, because activity.findViewById
            // finds only views that are attached.
            holder.radioButton
                    .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                if (-1 != temp) {
                                    RadioButton p = (RadioButton) activity.findViewById(temp);
                                    if (null != p) {
                                        p.setChecked(false);
                                    }
                                }
                                temp = buttonView.getId();
                            }
                        }
                    });

            // The order matters because later steps override earlier ones. The button is first
            // checked from temp, then cleared if another tab owns the selection, then checked
            // again if this tab owns the selection and the id matches.
            if (audioId == temp) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            if (MusicPickerFragment.musicSelected || MusicPickerRecordFragment.recordSelected) {
                BeanLog.i(TAG, "select other fragment");
                holder.radioButton.setChecked(false);
            }

            if (internalSelected) {
                if (MusicPickerFragmentActivity.mAudioId == audioId) {
                    BeanLog.i(TAG, "MusicPickerFragmentActivity.firstEntr");
                    holder.radioButton.setChecked(true);
                }
            }
        }

        @Override
        public View getView(int pos, View inView, ViewGroup parent) {
            View v = super.getView(pos, inView, parent);
            Cursor tempCursor = this.getCursor();

            if (null == tempCursor) {
                BeanLog.e(TAG, "null == tempCursor");
            }
            return v;
        }

        /**
         * The indices are resolved once from the merged cursor, whose two parts share column
         * positions.
         */
        public void getColumnIndices(Cursor cursor) {

            if (null != cursor) {
                mTitleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
                audioIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
        }

        /**
         * Has an empty body, so the adapter keeps the activity given to its constructor.
         */
        public void setActivity(MusicPickerInternalFragment musicPickerInternalFragment) {
        }
    }
}
