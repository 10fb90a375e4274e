/*
 * Lists the audio files that sit directly in the recorder's folders, newest first, lets a tap
 * select and preview one, and on OK hands the selection back to the calling activity. Selection
 * state lives in static fields shared with the other picker tabs and the activity: a tap here sets
 * recordSelected, clears the other tabs' flags and stores the row id in
 * MusicPickerFragmentActivity.mAudioId, which bindView and the OK button then read. One
 * MediaPlayer is reused for each preview and released in onDestroy, together with the cursor and
 * audio focus.
 */
package cn.dradaria.music.picker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The recordings tab: the audio files the recorder keeps in its folders (RecordUtil). A tap
 * selects a recording and plays it; OK returns its external media URI.
 */
public class MusicPickerRecordFragment extends ListFragment {

    public static final String TAG = "MusicPickerRecordFragment";

    /**
     * Static and shared with the other picker tabs, which clear it when they take the selection.
     */
    public static boolean recordSelected = false;

    private SimpleCursorAdapter mAdapter;
    private Cursor mCursor;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    /**
     * Only a full or transient loss stops the preview; a duck request leaves it playing.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopRecordPlaying();
            }
        }
    };

    /**
     * Stops the preview and releases focus before finishing; no result is set here.
     */
    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopRecordPlaying();
            abandonAudioFocus();
            recordSelected = false;
            getActivity().finish();
        }
    };

    private View.OnClickListener mOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopRecordPlaying();
            abandonAudioFocus();
            // A result is set only for the two pick actions; any other action just finishes.
            String action = getActivity().getIntent().getAction();
            if (MusicPickerFragment.ACTION_MUSIC_PICK.equals(action) || Intent.ACTION_PICK.equals(action)) {
                // The content URI follows the internal tab's flag, while the id always comes from
                // the shared mAudioId, whichever tab set it.
                Uri uri = MusicPickerInternalFragment.internalSelected
                        ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // When mAudioId is 10000 the result is RESULT_OK with no data URI; otherwise it is
                // the chosen base URI with the id appended, so id 42 on the external URI gives
                // .../audio/media/42.
                if (10000 == MusicPickerFragmentActivity.mAudioId) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().setData(null));
                } else {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().setData(
                            ContentUris.withAppendedId(uri, MusicPickerFragmentActivity.mAudioId)));
                }
            }
            recordSelected = false;
            getActivity().finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        View view = inflater.inflate(R.layout.record_fragment, container, false);
        view.findViewById(R.id.cancel).setOnClickListener(mCancelListener);
        view.findViewById(R.id.ok).setOnClickListener(mOkListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check makes the query run once per fragment instance; a recreated view gets the
        // same adapter and cursor.
        if (mAdapter == null) {
            mCursor = getRecordCursor();
            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.record_list_item, mCursor,
                    new String[] { MediaStore.Audio.Media.TITLE }, new int[] { R.id.text_Title1 }) {
                @Override
                public void bindView(View row, Context context, Cursor cursor) {
                    super.bindView(row, context, cursor);
                    ((RadioButton) row.findViewById(R.id.radio)).setChecked(recordSelected
                            && MusicPickerFragmentActivity.mAudioId == cursor.getLong(0));
                }
            };
        }
        setListAdapter(mAdapter);
    }

    /**
     * The same files the music tab leaves out: those whose folder is a recorder folder.
     */
    private Cursor getRecordCursor() {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder dirs = new StringBuilder();
        // One placeholder per recorder folder, then the three MIME types, matching the order of
        // the placeholders in the where clause: two folders give "?,?" and args of both paths
        // followed by the three types.
        for (String dir : RecordUtil.getRecordFileDirectories()) {
            dirs.append(dirs.length() == 0 ? "?" : ",?");
            args.add(dir);
        }
        Collections.addAll(args, RecordUtil.AMR_TYPE, RecordUtil.WAV_TYPE, RecordUtil.MP3_TYPE);
        // Keeps rows whose parent folder's row in the files table has a DATA equal to a recorder
        // folder, so only files directly inside those folders match, not ones in their subfolders.
        String where = MediaStore.Audio.Media._ID + " IN (SELECT _id FROM files WHERE "
                + MediaStore.Files.FileColumns.PARENT + " IN (SELECT _id FROM files WHERE "
                + MediaStore.Audio.Media.DATA + " IN (" + dirs + ")) AND "
                + MediaStore.Audio.Media.MIME_TYPE + " IN (?, ?, ?))";
        // The projection order fixes the column indexes used elsewhere: 0 is the id, 2 the file
        // path.
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA }, where, args.toArray(new String[0]),
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taking the selection clears the other tabs' flags; their radios uncheck when they next
        // rebind.
        recordSelected = true;
        MusicPickerFragment.musicSelected = false;
        MusicPickerInternalFragment.internalSelected = false;
        MusicPickerFragmentActivity.firstEntr = false;
        MusicPickerFragmentActivity.mAudioId = id;
        mAdapter.notifyDataSetChanged();

        mCursor.moveToPosition(position);
        stopRecordPlaying();
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns the reused player to its idle state, which setDataSource needs; the
            // stream type must be set before prepare, and prepare blocks until the file is ready.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mMediaPlayer.setDataSource(mCursor.getString(2));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            BeanLog.e(TAG, "can't play " + mCursor.getString(2));
        }
    }

    public void stopRecordPlaying() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Rebinding the rows lets the radio state follow a selection made in another tab.
     */
    public void refresh() {
        // Also clears firstEntr, as a tap does; before the first view there is no adapter and
        // nothing is rebound.
        MusicPickerFragmentActivity.firstEntr = false;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player, the cursor the adapter wraps and the focus request are all given up here.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        abandonAudioFocus();
    }
}
