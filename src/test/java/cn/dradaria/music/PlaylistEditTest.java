/*
 * Checks the playlist name screens and MusicUtils.addToPlaylist against the content provider at
 * the PROVIDER base. Rows are inserted and counted through the provider, and a new row's id is
 * read from the last segment of the returned URI. The name screens are driven by typing into the
 * name field and clicking ok. A refused name shows as an activity that is not finishing, backed up
 * by row counts.
 */
package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditTest {
    private static final String PROVIDER = "content://nubia.music.preset/";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // External storage is marked mounted before every test, ahead of any provider or screen
        // use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Before
    @After
    public void closeDatabase() {
        // The helper is a static singleton: closed, each test opens its own database.
        DataSQLiteHelper.getInstance(mApp).close();
    }

    private long insert(String table, ContentValues values) {
        // The new row's id is the last path segment of the returned URI, so a URI ending in
        // playlists/7 gives 7.
        return Long.parseLong(mApp.getContentResolver().insert(Uri.parse(PROVIDER + table), values).getLastPathSegment());
    }

    private long addPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        // Type 1 is the kind CreatePlaylistActivity saves, as the first test checks.
        values.put("playlist_type", 1);
        return insert("playlists", values);
    }

    private int count(String table, String selection) {
        // selection is raw SQL, and null counts every row. Try-with-resources closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(Uri.parse(PROVIDER + table), null, selection, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Serves both name screens, since each uses the playlistname and ok ids. The activity is
     * returned so callers can see whether ok finished it.
     */
    private <T extends Activity> T saveName(Class<T> screen, Intent intent, String name) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ((EditText) activity.findViewById(R.id.playlistname)).setText(name);
        activity.findViewById(R.id.ok).performClick();
        return activity;
    }

    @Test
    public void aNewPlaylistIsProposedANameAndReturnsItsId() {
        addPlaylist("Playlist 1");
        CreatePlaylistActivity activity = Robolectric.buildActivity(CreatePlaylistActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.playlistname);
        // With Playlist 1 already taken, the proposed name is Playlist 2.
        assertEquals("Playlist 2", name.getText().toString());

        activity.findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String id = shadowOf(activity).getResultIntent().getData().getLastPathSegment();
        // The result URI's last segment must be the id of exactly one row that has the proposed
        // name and type 1.
        assertEquals(1, count("playlists", "playlist_id = " + id + " AND playlist_name = 'Playlist 2' AND playlist_type = 1"));
    }

    @Test
    public void aTakenNameIsRefused() {
        addPlaylist("Road");
        long trip = addPlaylist("Trip");

        // Neither screen finishing means both refused the name. The counts below confirm that no
        // row was added and Trip kept its name.
        assertFalse(saveName(CreatePlaylistActivity.class, null, "Road").isFinishing());
        assertFalse(saveName(RenamePlaylist.class, new Intent(mApp, RenamePlaylist.class).putExtra("rename", trip), "Road")
                .isFinishing());

        assertEquals(2, count("playlists", null));
        assertEquals(1, count("playlists", "playlist_id = " + trip + " AND playlist_name = 'Trip'"));
    }

    @Test
    public void aSongAlreadyInThePlaylistIsNotAddedTwice() {
        long song = Host.addSongRow(mApp, 0, "/sdcard/Music/a.mp3", "a", "Artist", "Album");
        long playlist = addPlaylist("Road");

        MusicUtils.addToPlaylist(mApp, new long[] { song }, playlist);
        MusicUtils.addToPlaylist(mApp, new long[] { song }, playlist);

        // Adding the same song twice must leave only one playlistDatas row for this playlist.
        assertEquals(1, count("playlistDatas", "playlist_id = " + playlist));
    }
}
