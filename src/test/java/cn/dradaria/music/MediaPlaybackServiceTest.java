/*
 * Exercises the playback service through the interface its onBind returns, with library songs
 * named "Song 0", "Song 1" and so on. Commands of the kind a widget sends go out as service
 * starts; the host delivers them and the main looper is idled, so their effects land before
 * anything is asserted. playToTheEnd idles 31000 ms of playback, after which the tests read the
 * queue position and the playing state. After each test, Host.settle runs and the shared database
 * helper is closed.
 */
package cn.dradaria.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import cn.dradaria.music.db.DataSQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The rules the playback service keeps: what follows a song, radio, and the queue kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;
    private IMediaPlaybackService mService;

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        mHost = new Host(mApp);
        // The binder from onBind is wrapped by Stub.asInterface, so calls go through the same
        // interface that clients use.
        mService = IMediaPlaybackService.Stub.asInterface(mHost.service(MediaPlaybackService.class).onBind(null));
    }

    @After
    public void closeDatabase() throws Exception {
        Host.settle();
        DataSQLiteHelper.getInstance(mApp).close();
    }

    private long[] songs(int count) throws Exception {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.addSong(mApp, "Song " + i, "Artist", "Album");
        }
        return ids;
    }

    /** What the widget's buttons do: a start of the service with the command's action. */
    private void command(String action) {
        // The intent's action picks the command; deliverStarts hands the pending start to the
        // service, and idling runs whatever it posts.
        mApp.startService(new Intent(action).setClass(mApp, MediaPlaybackService.class));
        mHost.deliverStarts();
        ShadowLooper.idleMainLooper();
    }

    private void playToTheEnd() {
        PlaybackScreensTest.idle(31000);
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsASong() throws Exception {
        // Opening at index 1 starts on the last of the two songs. With the default repeat mode,
        // reaching its end wraps the position to 0 and playback stops.
        mService.open(songs(2), 1);
        playToTheEnd();
        assertEquals(0, mService.getQueuePosition());
        assertFalse(mService.isPlaying());

        // With repeat all, the last song's end wraps to index 0 and playback goes on.
        mService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        mService.setQueuePosition(1);
        playToTheEnd();
        assertEquals(0, mService.getQueuePosition());
        assertTrue(mService.isPlaying());

        // With repeat current, the song at index 0 is played again, so the position stays at 0 and
        // playback continues.
        mService.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        playToTheEnd();
        assertEquals(0, mService.getQueuePosition());
        assertTrue(mService.isPlaying());
    }

    @Test
    public void shuffleSkipsToAnotherSongAndPreviousGoesBack() throws Exception {
        mService.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
        mService.open(songs(4), 2);
        command(MediaPlaybackService.NEXT_ACTION);
        // In shuffle mode, next moves away from index 2, and previous goes back to the song that
        // was playing before.
        assertNotEquals(2, mService.getQueuePosition());

        command(MediaPlaybackService.PREVIOUS_ACTION);
        assertEquals(2, mService.getQueuePosition());
    }

    @Test
    public void previousDoesNothingOnTheRadio() throws Exception {
        // A radio queue starts at 0 and next moves it to 1. The test expects the later previous
        // command to leave both the position and the track name unchanged.
        mService.openRadio(songs(3), 0, "1", "Channel");
        command(MediaPlaybackService.NEXT_ACTION);
        command(MediaPlaybackService.PREVIOUS_ACTION);

        assertEquals(1, mService.getQueuePosition());
        assertEquals("Song 1", mService.getTrackName());
    }

    @Test
    public void aNewServiceRestoresTheSavedQueue() throws Exception {
        long[] queue = songs(3);
        mService.open(queue, 1);
        mService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);

        // A second service instance is created separately and must read back the queue, position
        // and repeat mode that the first one saved, without starting playback.
        MediaPlaybackService restarted = Robolectric.buildService(MediaPlaybackService.class).create().get();
        IMediaPlaybackService again = IMediaPlaybackService.Stub.asInterface(restarted.onBind(null));

        assertArrayEquals(queue, again.getQueue());
        assertEquals(1, again.getQueuePosition());
        assertEquals("Song 1", again.getTrackName());
        assertEquals(MediaPlaybackService.REPEAT_ALL, again.getRepeatMode());
        assertFalse(again.isPlaying());
    }

    @Test
    public void aSongWhoseFileIsGoneIsNeitherPlayedNorAddedToTheHistory() throws Exception {
        long id = Host.addSong(mApp, "Gone", "Artist", "Album");
        // Deleting the file checks that addSong created Music/Gone.mp3, and it leaves a library
        // row that points to no file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/Gone.mp3").delete());

        mService.open(new long[] { id }, 0);
        ShadowLooper.idleMainLooper();

        assertFalse(mService.isPlaying());
        // The history query is filtered by the song's id, so any history row for the missing file
        // would be counted.
        try (Cursor history = mApp.getContentResolver().query(
                Uri.parse("content://nubia.music.preset/playhistory"), null,
                "history_audio_id = ?", new String[] { String.valueOf(id) }, null)) {
            assertEquals(0, history.getCount());
        }
    }
}
