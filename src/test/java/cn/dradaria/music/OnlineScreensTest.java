/*
 * Opens the online screens and the home page and checks what they show against fixed catalogue
 * data. Each test starts from Host.freshStart and builds a screen with Robolectric. It then polls
 * with waitFor until an adapter count or fragment state shows the data has arrived, and only then
 * asserts titles and counts. Small helpers read titles out of adapters, record the text a view
 * draws onto a capturing Canvas, send real touch events through the window, and check visibility
 * up the parent chain. Tests that bind the playback service clear the static MusicUtils.sService
 * afterwards.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.sdk.model.MediaModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** The online screens against the replacement API on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {

    /** The list screens and the home screen hold the mini player bar, whose layout the playback screens bring. */
    /** A screen's binding outlives its test: later tests must not see this test's playback service. */
    @After
    public void forgetPlaybackService() throws Exception {
        Host.settle();
        MusicUtils.sService = null;
    }

    @Before
    public void setUp() throws Exception {
        // Every test resets through the shared application object before any screen is built, so
        // no data or state carries over between tests.
        Host.freshStart(RuntimeEnvironment.getApplication());
    }

    /** The titles a list screen shows, read through its adapter. */
    static List<String> titles(ListAdapter adapter) {
        // Casts every adapter item to MediaModel, so only adapters whose items are MediaModel can
        // be read. The list keeps adapter order, so callers can compare it against an ordered
        // expectation.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MediaModel) adapter.getItem(i)).mTitle);
        }
        return titles;
    }

    private static OnlinePlayListDetailActivity openDetail(long id, String title, int type) throws Exception {
        // Starts the detail screen with the net id, title and type extras it reads. It then waits
        // for at least one row, because the songs arrive asynchronously and an empty adapter would
        // leave nothing to compare.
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
        // The title is read from the action bar's custom view, which also checks that the title
        // extra ended up there.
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
        // Unlike the playlist id, the artist id goes in as a string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineAlbumListActivity.class)
                .putExtra("onlinealbum_artistid", "5").putExtra("onlinealbum_artistname", "Ella Moss");
        final OnlineAlbumListActivity activity =
                Robolectric.buildActivity(OnlineAlbumListActivity.class, intent).setup().get();
        waitFor(() -> activity.getListAdapter().getCount() > 0);
        assertEquals(List.of("Slow Burn"), titles(activity.getListAdapter()));
    }

    @Test
    public void aRadioTapHandsTheRadiosSongsToThePlaybackServiceInRadioMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database helper is closed and the static service cleared before the home screen is
        // built. This test therefore starts with neither left over from an earlier test.
        DataSQLiteHelper.getInstance(app).close();
        MusicUtils.sService = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The returned list fills with a text line for each playback call. It is searched below
        // for the openRadio call.
        List<String> calls = Host.recordPlaybackCalls(app);
        final MusicMainActivity activity = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        // The fragment may still be null when the activity comes up. Both checks are needed before
        // its grids can be read.
        waitFor(() -> activity.findFragment.OnlineRecommendTab != null
                && activity.findFragment.OnlineRecommendTab.mState == BaseListGridFragment.State.LOAD_OK);
        // the user scrolls down to the radios
        ((ExpandableListView) activity.findFragment.OnlineRecommendTab.getAbsListView()).setSelectedGroup(1);
        // Gives the main looper 100 ms so the radios group lays out and its grid has child views
        // to click.
        PlaybackScreensTest.idle(100);
        GridView radios = activity.findFragment.OnlineRecommendTab.getGridView(1);
        // The radio is found by title, not by a fixed position. Its index then serves as child,
        // position and id for the click.
        int chill = titles(radios.getAdapter()).indexOf("Chill");
        radios.performItemClick(radios.getChildAt(chill), chill, chill);
        // not on Wi-Fi: the user agrees to use mobile data
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> calls.stream().anyMatch(call -> call.startsWith("openRadio")));

        String call = calls.stream().filter(c -> c.startsWith("openRadio")).findFirst().get();
        // A recorded call reads like openRadio[[4, 7], 302, Chill]. The ending checks the radio's
        // id and name. The ids are the text between the double bracket and the first closing
        // bracket, here "4, 7", which goes straight into the SQL IN clause below.
        assertTrue(call, call.endsWith(", 302, Chill]"));
        String ids = call.substring("openRadio[[".length(), call.indexOf(']'));
        List<String> queued = new ArrayList<String>();
        // Ordering by _id makes queued follow id order, not the order in which the service
        // received the songs.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://nubia.music.preset/audios"),
                new String[] {"title"}, "_id IN (" + ids + ")", null, "_id")) {
            while (c.moveToNext()) {
                queued.add(c.getString(0));
            }
        }
        // the radio's artists' songs that may be played
        assertEquals(List.of("Paper Moon", "Slow Burn"), queued);
        // Closing the helper again keeps the next test from reusing this test's open database.
        DataSQLiteHelper.getInstance(app).close();
    }

    /** The titles the home screen's bubbles draw. */
    private static List<String> bubbleTitles(View cosmos) {
        // Draws the view into a bitmap of its own size through a Canvas whose drawText(String,
        // float, float, Paint) records the text instead of drawing it. Text drawn through other
        // overloads is not caught. The view must already have a nonzero size, since
        // Bitmap.createBitmap rejects a zero width or height.
        final List<String> drawn = new ArrayList<String>();
        cosmos.draw(new Canvas(Bitmap.createBitmap(cosmos.getWidth(), cosmos.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void theHomeBubblesShowTheCataloguesArtistsCollectionsAndAlbum() throws Exception {
        final MusicMainActivity activity = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        final View cosmos = activity.findViewById(R.id.surface);
        List<String> artists = List.of("Su Wan", "Ella Moss", "Lin Qiao", "Tom Reed", "Blue Lantern", "The Quiet Hours");
        List<String> collects = List.of("Rainy Days", "Road Trip", "First Light", "Late Night", "Folk Corner");
        List<String> albums = List.of("River Town", "Paper Moon", "Static", "Northern Line", "Slow Burn", "After Dark");
        // first the built-in bubbles, then two promoted artists, two collections and a hot album, drawn at random
        waitFor(() -> bubbleTitles(cosmos).stream().filter(artists::contains).count() == 2);
        List<String> titles = bubbleTitles(cosmos);
        assertEquals(5, titles.size());
        assertEquals(2, titles.stream().filter(collects::contains).count());
        assertEquals(1, titles.stream().filter(albums::contains).count());
    }

    @Test
    public void findTabShowsRecommendedPlaylistsHotSongsAndRadios() throws Exception {
        final MusicMainActivity activity = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        waitFor(() -> activity.findFragment.OnlineRecommendTab != null
                && activity.findFragment.OnlineRecommendTab.mState == BaseListGridFragment.State.LOAD_OK);
        BaseListGridFragment tab = activity.findFragment.OnlineRecommendTab;
        // Group 0 holds the recommended playlists and group 1 the radios, the same group the radio
        // test scrolls to.
        assertEquals(6, tab.getGridView(0).getAdapter().getCount());
        assertEquals(9, tab.getGridView(1).getAdapter().getCount());
    }

    /** Taps the middle of the view as a finger does, through the window's touch dispatch. */
    private static void tap(Activity activity, View view) {
        // getLocationInWindow gives the top-left corner in the decor view's coordinates, so adding
        // half the size hits the centre. For example, a 200x80 view at (40, 300) is tapped at
        // (140, 340).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, with the up 50 ms later, so the gesture reads as a
        // short tap. Idling the looper afterwards runs the click work the touch posted.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Whether the view can be seen: it and every parent visible and not wholly transparent. */
    private static boolean seen(View view) {
        // Climbs while the parent is a View. The root's parent is not a View, which ends the loop.
        // Any ancestor that is not VISIBLE or has alpha 0 makes the view unseen, even when the
        // view itself is visible.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theLocalTilesOpenTheirTabsAndGoWithTheOnlinePage() throws Exception {
        MusicMainActivity home = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        View songs = home.findViewById(R.id.music_count);
        View playlists = home.findViewById(R.id.playlist_count);
        tap(home, songs);
        // mCurrentTabIndex is a static set by the time the tap's click work has run, so it is read
        // straight after the tap.
        assertEquals(1, MyCategoryActivity.mCurrentTabIndex); // the songs tab
        assertEquals(MyCategoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        tap(home, playlists);
        assertEquals(0, MyCategoryActivity.mCurrentTabIndex); // the playlists tab
        assertEquals(MyCategoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(home, home.findViewById(R.id.tab_2));
        // Runs 500 ms of looper time so that what the tab switch posted has finished before
        // visibility is checked.
        PlaybackScreensTest.idle(500);
        assertFalse(seen(songs));
        assertFalse(seen(playlists));
    }

    @Test
    public void eachOnlineTabLabelOpensThePageItNames() throws Exception {
        MusicMainActivity home = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        home.findViewById(R.id.tab_2).performClick();
        ViewPager pages = (ViewPager) home.findViewById(R.id.online_view_pager);
        // Pairs a tab label's text with the simple class name of the page at the pager's current
        // position, for example "Artists: OnlineArtistFragment".
        IntFunction<String> shown = tab -> ((TextView) home.findViewById(tab)).getText() + ": "
                + ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getClass().getSimpleName();
        int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
        List<String> pagesShown = new ArrayList<String>();
        // The pager starts on index 1, so the first entry uses tab2, labelled Picks. Each click
        // then adds one entry, five in all, which is why tab1 maps to Artists below.
        pagesShown.add(shown.apply(tabs[pages.getCurrentItem()])); // the first page shown
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            pagesShown.add(shown.apply(tab));
        }
        assertEquals(List.of("Picks: OnlineRecommendFragment", "Artists: OnlineArtistFragment",
                "Picks: OnlineRecommendFragment", "Playlists: OnlinePlayListFragment", "Charts: OnlineTopicListFragment"),
                pagesShown);
    }
}
