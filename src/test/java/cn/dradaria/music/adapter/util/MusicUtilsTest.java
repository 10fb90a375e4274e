/*
 * Checks MusicUtils against the app's provider and its bound playback service: playlist and
 * favourites membership read back after inserts, duplicate favourites and removal, time strings,
 * and the order and arguments of calls handed to the service. Each test resets the app with
 * Host.freshStart and marks storage as mounted.
 */
package cn.dradaria.music.adapter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import cn.dradaria.music.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest {
    private static final String PROVIDER = "content://nubia.music.preset/";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Counts rows in a provider table that match the selection; a null selection counts every row.
     */
    private int count(String table, String selection) {
        try (Cursor c = mApp.getContentResolver().query(Uri.parse(PROVIDER + table), null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void songsAddedToAPlaylistAndToFavouritesAreReadBackOnce() {
        long first = Host.addSongRow(mApp, 0, "/sdcard/Music/First.mp3", "First", "Artist", "Album");
        long second = Host.addSongRow(mApp, 0, "/sdcard/Music/Second.mp3", "Second", "Artist", "Album");
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_name", "Road");
        playlist.put("playlist_type", "1");
        long playlistId = Long.parseLong(mApp.getContentResolver()
                .insert(Uri.parse(PROVIDER + "playlists"), playlist).getLastPathSegment());

        MusicUtils.addToPlaylist(mApp, new long[] { first }, playlistId);
        assertTrue(MusicUtils.isInPlayList(mApp, playlistId, first));
        // Membership of an array is false once any id in it is missing; here the second song was
        // never added.
        assertFalse(MusicUtils.isInPlayList(mApp, playlistId, new long[] { first, second }));

        MusicUtils.addToPlayFavorite(mApp, new long[] { first });
        // First is favoured twice, yet the count stays at 2, so a repeated id adds no second row.
        MusicUtils.addToPlayFavorite(mApp, new long[] { first, second });
        assertEquals(2, count("favorites", null));
        assertTrue(MusicUtils.isListInFavoList(mApp, new long[] { first, second }));

        MusicUtils.removeFavoList(mApp, second);
        assertFalse(MusicUtils.isListInFavoList(mApp, new long[] { first, second }));
        assertTrue(MusicUtils.isListInFavoList(mApp, new long[] { first }));
    }

    @Test
    public void timeStringsShowMinutesAndSecondsThenHours() {
        // Worked: 65 seconds gives 1 minute 5 seconds, "01:05"; 3725 seconds is 1 hour, 2 minutes
        // and 5 seconds, so the hours field appears as "1:02:05".
        assertEquals("00:00", MusicUtils.makeTimeString(mApp, 0));
        assertEquals("01:05", MusicUtils.makeTimeString(mApp, 65));
        assertEquals("1:02:05", MusicUtils.makeTimeString(mApp, 3725));
    }

    @Test
    public void playAllAndEnqueueHandTheIdsToTheBoundService() {
        // Each service call is recorded as a string of its name and arguments, in call order.
        List<String> calls = Host.recordPlaybackCalls(mApp);

        MusicUtils.playAll(mApp, new long[] { 7, 8, 9 }, 1);
        ShadowLooper.idleMainLooper();
        MusicUtils.addToCurrentPlaylist(mApp, new long[] { 4 });
        MusicUtils.addLocalToNowingPlaying(mApp, 5);
        ShadowLooper.idleMainLooper();

        // playAll passes the whole id array with its start position; each enqueue call sends one
        // id with the number its helper uses.
        assertEquals(Arrays.asList("open[[7, 8, 9], 1]", "enqueue[[4], 3]", "enqueue[[5], 1]"), calls);
    }
}
