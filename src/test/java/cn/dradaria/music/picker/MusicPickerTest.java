/*
 * Drives the music picker activity under Robolectric over a stub media provider whose rows are
 * written as the media scanner would write them. Each test adds real MP3 files of silent frames
 * and their rows, opens the picker with an intent, switches tabs by clicking, lays the list out by
 * hand so its rows exist, and taps them. Results are read from the activity's result intent, from
 * the cut file on disk, or from the cut view's reported positions. setUp must run first, because
 * the picker keeps its selection in statics that would otherwise leak between tests.
 */
package cn.dradaria.music.picker;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dradaria.music.preset.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {
    /** A silent MPEG-1 layer III frame, 44.1 kHz mono at 128 kbit/s, holds 1152 samples. */
    private static final int FRAME_BYTES = 417;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mMusicDir;
    private File mRecorderDir;

    @Before
    public void setUp() {
        // Storage must read as mounted before the picker or RecordUtil look at external paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the stub provider under the "media" authority, so MediaStore uris resolve to
        // its in-memory tables.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Every source the shadow media player opens reports a 5000 ms duration and prepares with
        // no delay, matching the five-second files addSong writes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The picker keeps its selection in statics, which outlive one launch.
        MusicPickerFragmentActivity.mAudioId = 10000;
        MusicPickerFragment.musicSelected = false;
        MusicPickerInternalFragment.internalSelected = false;
        MusicPickerRecordFragment.recordSelected = false;
        mMusicDir = new File(Environment.getExternalStorageDirectory(), "Music");
        // The recordings tab reads this folder, so files written here, with this folder's row as
        // their parent, count as recordings.
        mRecorderDir = new File(RecordUtil.getRecordFileDirectories().get(0));
    }

    /** Writes a five-second MP3 into dir and adds its row, as the media scanner would. */
    private long addSong(File dir, Long folderId, String title) throws IOException {
        // mkdirs also covers the first call for a folder that does not exist yet; it does nothing
        // when the folder is already there.
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        byte[] frame = new byte[FRAME_BYTES];
        // These four bytes are the frame header; the other bytes stay zero, which gives the silent
        // frame the constant describes.
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 5 * 44100 / 1152 is 191 in integer division; adding one gives 192 frames, 192 * 1152
            // / 44100 ≈ 5.02 s and 192 * 417 = 80064 bytes, so the file is at least five seconds
            // long.
            for (int i = 0; i < 5 * 44100 / 1152 + 1; i++) {
                out.write(frame);
            }
        }
        ContentValues values = new ContentValues();
        // A null parent puts the song in the music tab; a recorder folder's id makes it a
        // recording, which the music tab leaves out.
        values.put("parent", folderId);
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", "Artist");
        values.put("duration", 5000);
        values.put("is_music", 1);
        return addFile(file, values);
    }

    private long addFile(File file, ContentValues values) {
        values.put("_data", file.getPath());
        // A folder's row gets no mime type, so only the files' rows look like audio.
        values.put("mime_type", file.isDirectory() ? null : "audio/mpeg");
        // The stub provider's insert returns the uri with the new row id appended, and parseId
        // reads that id back.
        return ContentUris.parseId(mApp.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values));
    }

    /** The recorder's folder, with its row, which its recordings name as their parent. */
    private long addRecorderFolder() {
        mRecorderDir.mkdirs();
        // The folder's row has only _data and mime_type, and its id is what recordings use as
        // parent.
        return addFile(mRecorderDir, new ContentValues());
    }

    private ActivityController<MusicPickerFragmentActivity> open(Intent intent) {
        ActivityController<MusicPickerFragmentActivity> controller =
                Robolectric.buildActivity(MusicPickerFragmentActivity.class, intent).setup();
        // Runs the work that setup posted to the main looper, so the first page has loaded before
        // tests touch it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Opens a tab as a user taps it, and returns its page once the list shows its rows. */
    private static ListFragment tab(MusicPickerFragmentActivity activity, int tab) throws InterruptedException {
        activity.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        // Only tab_2 maps to the music page; any other tab id is taken as the recordings page.
        ListFragment page = tab == R.id.tab_2 ? activity.mAdapter.musicPickerFragment
                : activity.mAdapter.musicPickerRecordFragment;
        ListView list = page.getListView();
        // The list has no window to lay it out, so each check measures and lays it out at 480 x
        // 800 by hand; it holds once every row has a child view, which tap and cutDialog need for
        // getChildAt.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getCount() > 0 && list.getChildCount() == list.getCount();
        });
        return page;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Advancing the looper by 300 ms lets work the click posts with a delay up to that span
        // run before the next step.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Chooses the first song of the music tab and opens its cut dialog. */
    private static PickerAlertDialog cutDialog(ListFragment songs) {
        tap(songs.getListView(), 0);
        // The first row is selected first, and then its icon opens the cut dialog for that row.
        songs.getListView().getChildAt(0).findViewById(R.id.icon).performClick();
        ShadowLooper.idleMainLooper();
        // The cast fails unless the latest dialog shown is the picker's own dialog class.
        return (PickerAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void musicPickListsTheSongsAndReturnsTheChosenOne() throws Exception {
        // Memo names the recorder folder as parent, so the music tab shows only Anthem and Ballad;
        // the asserts below show position 1 is Ballad.
        addSong(mRecorderDir, addRecorderFolder(), "Memo");
        addSong(mMusicDir, null, "Anthem");
        long ballad = addSong(mMusicDir, null, "Ballad");
        ActivityController<MusicPickerFragmentActivity> picker =
                open(new Intent("android.intent.action.MUSIC_PICK").putExtra("music_type", 1));

        ListFragment songs = tab(picker.get(), R.id.tab_2);
        assertEquals(2, songs.getListView().getCount());
        tap(songs.getListView(), 1);
        // On the music tab the confirm button sits in the page's own view.
        songs.getView().findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        // The result is the external audio uri with the chosen row's id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ballad),
                shadowOf(picker.get()).getResultIntent().getData());
    }

    @Test
    public void pickFromTheRecordingsTabReturnsTheRecording() throws Exception {
        long memo = addSong(mRecorderDir, addRecorderFolder(), "Memo");
        addSong(mMusicDir, null, "Anthem");
        ActivityController<MusicPickerFragmentActivity> picker =
                open(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/audio"));

        ListFragment recordings = tab(picker.get(), R.id.tab_3);
        assertEquals(1, recordings.getListView().getCount());
        tap(recordings.getListView(), 0);
        // On the recordings tab the confirm button is the activity's, not the page's.
        picker.get().findViewById(R.id.nubia_dialog_activity_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, memo),
                shadowOf(picker.get()).getResultIntent().getData());
    }

    @Test
    public void cuttingTwoSecondsOfAFiveSecondSongWritesAClipOfAboutTwoSeconds() throws Exception {
        // The media scanner's part: a file it is asked to scan gets its row.
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // A filter with no data scheme does not match an intent that carries a uri, so "file" is
        // added to catch the scan request for the new clip.
        scan.addDataScheme("file");
        // The receiver gives the scanned clip a row through addFile, so the clip's path can later
        // be looked up by id.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ContentValues values = new ContentValues();
                values.put("title", intent.getData().getLastPathSegment());
                values.put("is_music", 1);
                addFile(new File(intent.getData().getPath()), values);
            }
        }, scan);
        long anthem = addSong(mMusicDir, null, "Anthem");
        ActivityController<MusicPickerFragmentActivity> picker =
                open(new Intent("android.intent.action.MUSIC_PICK"));
        ListFragment songs = tab(picker.get(), R.id.tab_2);
        PickerAlertDialog dialog = cutDialog(songs);
        AudiosCutView cutView = (AudiosCutView) dialog.findViewById(R.id.cut_record_view);
        // The marks select 1000 to 3000 ms, two seconds of the five.
        cutView.setLeftPosition(1000);
        cutView.setRightPosition(3000);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the cut, the picker's selected id moves off Anthem's row, which the next steps
        // show to be the clip's; waiting for that keeps the file checks from running too early.
        waitFor(() -> MusicPickerFragmentActivity.mAudioId != anthem);

        // The dialog reports whole seconds, and the cut reaches half a second past the end.
        File clip = new File(MusicPickerUtil.getFilePath() + "/MusicCut/Anthem (clip).mp3");
        // Integer division counts whole frames: 77 frames give 77 * 1152 / 44100 ≈ 2.01 s and 99
        // frames give ≈ 2.59 s, so the file must hold from 77 to 99 frames.
        double seconds = clip.length() / FRAME_BYTES * 1152 / 44100.0;
        assertTrue(seconds + " s", seconds >= 2 && seconds < 2.6);
        songs.getView().findViewById(R.id.ok).performClick();
        Uri result = shadowOf(picker.get()).getResultIntent().getData();
        // Both lookups go through the result's id, so they show the returned row is the clip's own
        // row, with its path and title.
        assertEquals(clip.getPath(), MusicPickerUtil.getAudioPathById(mApp, ContentUris.parseId(result)));
        assertEquals("Anthem (clip)", MusicPickerUtil.getAudioTitleById(mApp, ContentUris.parseId(result)));
    }

    @Test
    public void playbackReachingTheEndMarkerPausesAndShowsThePlayIconAgain() throws Exception {
        addSong(mMusicDir, null, "Anthem");
        ActivityController<MusicPickerFragmentActivity> picker =
                open(new Intent("android.intent.action.MUSIC_PICK"));
        ListFragment songs = tab(picker.get(), R.id.tab_2);
        PickerAlertDialog dialog = cutDialog(songs);
        ((AudiosCutView) dialog.findViewById(R.id.cut_record_view)).setRightPosition(1000);

        // The view id is spelled paly_icon in the layout this test uses.
        ImageView play = (ImageView) dialog.findViewById(R.id.paly_icon);
        play.performClick();
        // Two seconds is well past the 1000 ms end marker set above, so playback must have reached
        // it and paused.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The play image must have been created from play_svg again, not from whatever icon showed
        // during playback.
        assertEquals(R.drawable.play_svg, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingTheStartPastTheEndLeavesItOneSecondBeforeTheEnd() {
        // The view is built and laid out directly, with no activity, so only its own touch
        // handling is tested.
        AudiosCutView view = new AudiosCutView(mApp);
        view.layout(0, 0, 1080, 400); // 80 px padding each side: 0..5000 ms over x 80..1000
        view.setDuration(5000);
        view.setLeftPosition(1000);
        view.setMiddlePosition(2000);
        view.setRightPosition(3000);
        // Only left and right are recorded; the middle position is not checked.
        int[] reported = new int[3];
        view.setOnPositionChangedListener((left, middle, right) -> {
            reported[0] = left;
            reported[2] = right;
        });

        // Left at 1000 ms maps to x = 80 + 920 * 1000 / 5000 = 264, and half the handle bitmap's
        // width is added so the touch starts on the handle rather than at its edge.
        float startX = 80 + 920 * 1000 / 5000f + view.getLeftBitmap().getWidth() / 2f;
        for (float[] event : new float[][] { { MotionEvent.ACTION_DOWN, startX },
                { MotionEvent.ACTION_MOVE, 1000 }, { MotionEvent.ACTION_UP, 1000 } }) {
            // y = 200 is the middle of the 400 px-high view; events are built with action, x and
            // y, and fed in the order down, move, up.
            view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), (int) event[0], event[1], 200, 0));
        }

        // The start ends up at 4000 ms, one second before the end, and the end ends up at the 5000
        // ms duration.
        assertEquals(4000, view.getLeftPosition());
        assertEquals(5000, view.getRightPosition());
        // The listener must report the same final positions as the getters.
        assertEquals(4000, reported[0]);
        assertEquals(5000, reported[2]);
    }
}
