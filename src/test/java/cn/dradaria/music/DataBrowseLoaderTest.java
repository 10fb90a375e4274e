package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBrowseLoaderTest {
    private static final String PROVIDER = "content://nubia.music.preset/";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void addSong(String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("data", "/sdcard/Music/" + title + ".mp3");
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        mApp.getContentResolver().insert(Uri.parse(PROVIDER + "musicInfos"), values);
    }

    private static Cursor next(DataBrowseLoader loader, List<Cursor> delivered) throws InterruptedException {
        int count = delivered.size();
        loader.forceLoad();
        for (int i = 0; i < 500 && delivered.size() == count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return delivered.get(count);
    }

    /** Loads as the letter lists do and reads the letter column of each row. */
    private List<String> letters(String table, String[] projection, String selection, String letterColumn)
            throws InterruptedException {
        List<Cursor> delivered = new ArrayList<Cursor>();
        DataBrowseLoader loader = selection == null
                ? new DataBrowseLoader(mApp, Uri.parse(PROVIDER + table), projection, letterColumn)
                : new DataBrowseLoader(mApp, Uri.parse(PROVIDER + table), projection, selection, letterColumn);
        android.content.Loader.OnLoadCompleteListener<Cursor> listener = (l, cursor) -> delivered.add(cursor);
        loader.registerListener(0, listener);
        loader.startLoading();
        Cursor first = next(loader, delivered);
        Cursor second = next(loader, delivered);
        // the list closes the cursors it was given; a later load leaves them open
        assertFalse(first.isClosed());
        List<String> letters = new ArrayList<String>();
        int column = second.getColumnIndexOrThrow(letterColumn);
        while (second.moveToNext()) {
            letters.add(second.getString(column));
        }
        first.close();
        second.close();
        loader.unregisterListener(listener);
        return letters;
    }

    @Test
    public void theLetterListsGetSongsArtistsAndAlbumsByFirstLetter() throws Exception {
        addSong("banana", "Zed", "Mango");
        addSong("Apple", "Yak", "Lemon");
        addSong("cherry", "Xu", "Kiwi");

        assertEquals(Arrays.asList("A", "B", "C"), letters("audios",
                new String[] { "_id", "title", "title_letter" }, "title != '' AND type=0", "title_letter"));
        assertEquals(Arrays.asList("X", "Y", "Z"), letters("artist_infos",
                new String[] { "artist_id", "artist", "artist_letter" }, null, "artist_letter"));
        assertEquals(Arrays.asList("K", "L", "M"), letters("album_infos",
                new String[] { "album_id", "album", "album_letter" }, null, "album_letter"));
    }
}
