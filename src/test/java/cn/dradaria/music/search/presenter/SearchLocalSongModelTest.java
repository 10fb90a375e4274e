/*
 * Checks that SearchLocalSongModel's integrated search matches a word in the title, artist or
 * album of local songs. Songs are added through Host into the app's provider, the search runs with
 * a listener that collects titles, and the test waits for the first callback before checking them.
 * An @After step empties the song table, which otherwise persists into the next test.
 */
package cn.dradaria.music.search.presenter;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import cn.dradaria.music.Host;
import cn.dradaria.music.sdk.model.MediaModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchLocalSongModelTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The provider's database outlives a test: leave it empty for the next. */
    @After
    public void removeSongs() {
        // A null selection deletes every row in the table.
        mApp.getContentResolver().delete(Uri.parse("content://nubia.music.preset/musicInfos"), null, null);
    }

    /** The result page's local group: songs whose title, artist or album holds the word. */
    @Test
    public void localSearchMatchesTitleArtistAndAlbum() throws Exception {
        // Storage is marked mounted before any song is added or searched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each song matches in one field only: Morning Ferry by title, Slow Burn by its album and
        // Willow Rain by its artist, while Paper Moon matches nowhere.
        Host.addSong(mApp, "Morning Ferry", "Ella Moss", "Harbour");
        Host.addSong(mApp, "Paper Moon", "Kit Vale", "Night Roads");
        Host.addSong(mApp, "Slow Burn", "Kit Vale", "Early Morning");
        Host.addSong(mApp, "Willow Rain", "The Morning Band", "Dust");
        final List<String> titles = new ArrayList<String>();
        SearchLocalSongModel model = new SearchLocalSongModel(mApp,
                new SearchLocalSongModel.ISearchLocalSongResultListener() {
                    @Override
                    public void onSearchError(int what, String msg) {
                        // An error is also recorded, so the wait ends and the failure shows up in
                        // the assert rather than as a hang.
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
        waitFor(() -> !titles.isEmpty());

        // The lowercase query matches "Morning" in each field, so matching ignores case, and the
        // three hits come back in this order.
        assertEquals(List.of("Morning Ferry", "Slow Burn", "Willow Rain"), titles);
    }
}
