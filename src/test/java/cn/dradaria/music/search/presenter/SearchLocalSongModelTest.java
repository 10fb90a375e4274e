package cn.dradaria.music.search.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import cn.dradaria.music.sdk.model.MediaModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchLocalSongModelTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The provider's database outlives a test: leave it empty for the next. */
    @After
    public void removeSongs() {
        mApp.getContentResolver().delete(Uri.parse("content://nubia.music.preset/musicInfos"), null, null);
    }

    private void addLocalSong(String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("data", "/sdcard/Music/" + title + ".mp3");
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        mApp.getContentResolver().insert(Uri.parse("content://nubia.music.preset/musicInfos"), values);
    }

    /** The result page's local group: songs whose title, artist or album holds the word. */
    @Test
    public void localSearchMatchesTitleArtistAndAlbum() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addLocalSong("Morning Ferry", "Ella Moss", "Harbour");
        addLocalSong("Paper Moon", "Kit Vale", "Night Roads");
        addLocalSong("Slow Burn", "Kit Vale", "Early Morning");
        addLocalSong("Willow Rain", "The Morning Band", "Dust");
        final List<String> titles = new ArrayList<String>();
        SearchLocalSongModel model = new SearchLocalSongModel(mApp,
                new SearchLocalSongModel.ISearchLocalSongResultListener() {
                    @Override
                    public void onSearchError(int what, String msg) {
                        titles.add("error " + what);
                    }

                    @Override
                    public void onSearchComplete(List<MediaModel> resultList, int resultCount,
                            int type, String songTitle) {
                        for (MediaModel song : resultList) {
                            titles.add(song.mTitle);
                        }
                    }
                });

        model.startSearchSongIntegrated("morning");
        for (int i = 0; i < 500 && titles.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(List.of("Morning Ferry", "Slow Burn", "Willow Rain"), titles);
    }
}
