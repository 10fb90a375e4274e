package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.dradaria.music.sdk.model.MediaModel;
import cn.dradaria.music.server.MusicApiServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The online screens against the replacement API on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {

    /** The list screens and the home screen hold the mini player bar, whose layout the playback screens bring. */
    @Before
    public void needsMiniPlayerBar() {
        Application app = RuntimeEnvironment.getApplication();
        assumeTrue(app.getResources().getIdentifier("music_player_bar", "layout", app.getPackageName()) != 0);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("music.api.host", MusicApiServer.start().substring("http://".length()));
    }

    /** Runs the main looper until the condition holds; the SDK answers from its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** The titles a list screen shows, read through its adapter. */
    static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MediaModel) adapter.getItem(i)).mTitle);
        }
        return titles;
    }

    private static OnlinePlayListDetailActivity openDetail(long id, String title, int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlinePlayListDetailActivity.class)
                .putExtra("playlistnetid", id).putExtra("playlisttitle", title).putExtra("playlisttype", type);
        final OnlinePlayListDetailActivity activity =
                Robolectric.buildActivity(OnlinePlayListDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.getListAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void collectionListsItsSongs() throws Exception {
        OnlinePlayListDetailActivity activity = openDetail(201, "Rainy Days", 2);
        assertEquals(List.of("Willow Rain", "Lantern Light", "Slow Burn"), titles(activity.getListAdapter()));
        assertEquals("Rainy Days", ((TextView) activity.getActionBar().getCustomView()
                .findViewById(cn.dradaria.music.preset.R.id.title_name)).getText().toString());
    }

    @Test
    public void topListListsItsRankedSongs() throws Exception {
        OnlinePlayListDetailActivity activity = openDetail(3, "Top songs", 4);
        assertEquals(List.of("Paper Moon", "Morning Ferry", "Slow Burn"), titles(activity.getListAdapter()));
    }

    @Test
    public void artistDetailListsTheArtistsAlbums() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineAlbumListActivity.class)
                .putExtra("onlinealbum_artistid", "5").putExtra("onlinealbum_artistname", "Ella Moss");
        final OnlineAlbumListActivity activity =
                Robolectric.buildActivity(OnlineAlbumListActivity.class, intent).setup().get();
        waitFor(() -> activity.getListAdapter().getCount() > 0);
        assertEquals(List.of("Slow Burn"), titles(activity.getListAdapter()));
    }

    @Test
    public void findTabShowsRecommendedPlaylistsHotSongsAndRadios() throws Exception {
        final MusicMainActivity activity = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        waitFor(() -> activity.findFragment.OnlineRecommendTab != null
                && activity.findFragment.OnlineRecommendTab.mState == BaseListGridFragment.State.LOAD_OK);
        BaseListGridFragment tab = activity.findFragment.OnlineRecommendTab;
        assertEquals(6, tab.getGridView(0).getAdapter().getCount());
        assertEquals(9, tab.getGridView(1).getAdapter().getCount());
    }
}
