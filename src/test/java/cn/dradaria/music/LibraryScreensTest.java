/*
 * Drives the library screens through Robolectric activities and checks what a user would see on
 * them. Each test starts from Host.freshStart with external storage reported as mounted. Each ends
 * with Host.settle before the shared database helper is closed. The texts and layout helpers lay a
 * view tree out at a fixed 1080 by 4000 pixel size and collect the visible text of views with one
 * id, in depth-first order. The scanFromMore, confirm, tab and rows helpers build on them to drive
 * the folder picker from More, hand its result back and read tab rows, while librarySongs reads
 * stored titles straight from the content provider.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static cn.dradaria.music.Host.addSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The library screens as a user drives them: the folder picker, the category tabs, an album. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        // Makes the storage state report MEDIA_MOUNTED for the screens under test, which scan and
        // read files under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeDatabase() throws Exception {
        // Host.settle runs before the helper is closed; closing the singleton helper means the
        // next test opens a database of its own.
        Host.settle();
        DataSQLiteHelper.getInstance(mApp).close();
    }

    /** The visible texts of the views with this id, laid out on a phone-sized screen. */
    static List<String> texts(View root, int id) {
        // Layout has to come first, because a ListView creates its row views only while it is laid
        // out; unlaid, it would have no children to collect.
        layout(root);
        List<String> texts = new ArrayList<String>();
        collect(root, id, texts);
        return texts;
    }

    /** Lays the view out so that a list has its rows. */
    static void layout(View root) {
        // Both sizes are EXACTLY, 1080 wide and 4000 tall, so the short lists in these tests lay
        // out all of their rows at once.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static void collect(View view, int id, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden headers
        // or empty-state texts never enter the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            // A view with a matching id is cast to TextView, so putting the id on any other kind
            // of view would throw ClassCastException.
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check sits in the loop condition, so a plain View ends the recursion;
        // children are visited in index order, which keeps list rows in their on-screen order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    private List<String> librarySongs() {
        List<String> titles = new ArrayList<String>();
        // Only rows with type 0 are read, sorted by title, so the result is alphabetical whatever
        // order the songs were stored in; try-with-resources closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(Uri.parse("content://nubia.music.preset/audios"),
                new String[] { "title" }, "type = 0", null, "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /** More → "Scan for music": the folder picker the scan opens, once it lists the folders found. */
    private static SelectMusicFolderActivity scanFromMore(MoreActivity more) throws Exception {
        ListView rows = more.getListView();
        // Row 1 of More's list is the scan entry, the second of its labels.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // The picker may be started for a result after a delay, so the test polls until one is
        // recorded and then builds the picker from exactly that intent.
        waitFor(() -> shadowOf(more).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(more).getNextStartedActivityForResult().intent;
        SelectMusicFolderActivity picker = Robolectric.buildActivity(SelectMusicFolderActivity.class, open).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.list_path);
        // The adapter is set only once the folders are found; the assertion then expects exactly
        // the two folders the test put files in.
        waitFor(() -> folders.getAdapter() != null);
        assertEquals(List.of("Music", "Podcasts"), texts(folders, R.id.folder_name));
        return picker;
    }

    /** OK in the picker; returns the toast that More shows on its result. */
    private static String confirm(MoreActivity more, SelectMusicFolderActivity picker) {
        // Clicking OK only sets the picker's result. receiveResult hands its code and intent to
        // More, and idling the main looper lets More handle the result and post its toast.
        picker.findViewById(R.id.bottom_confirm_layout).performClick();
        shadowOf(more).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aFolderLeftOutInThePickerStaysOutOnTheNextScanFromMore() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // One mp3 goes into each of two top-level folders, so the picker lists Music and then
        // Podcasts.
        Host.makeMp3(new File(storage, "Music/a.mp3"), 61, "Anthem", "Band", "First");
        Host.makeMp3(new File(storage, "Podcasts/b.mp3"), 75, "Night Ferry", "Singer", "Second");
        new Host(mApp);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

        SelectMusicFolderActivity picker = scanFromMore(more);
        ListView folders = (ListView) picker.findViewById(R.id.list_path);
        // Row 1 is Podcasts, because the picker's rows follow the order asserted in scanFromMore.
        folders.performItemClick(folders.getChildAt(1), 1, 1); // Podcasts off
        assertEquals("Added 1 songs", confirm(more, picker));
        assertEquals(List.of("Anthem"), librarySongs());

        picker = scanFromMore(more);
        assertEquals(List.of("Anthem"), librarySongs()); // the scan adds no song of Podcasts
        assertEquals("Added 1 songs", confirm(more, picker)); // Podcasts unticked, Music ticked
        assertEquals(List.of("Anthem"), librarySongs());
    }

    /**
     * Returns the first attached fragment of the class. When none is found, it throws an
     * AssertionError that names the class rather than returning null.
     */
    private static <T extends Fragment> T tab(MyCategoryActivity activity, Class<T> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    /** The tab's letter headers, then its rows, once its n rows are in. */
    private static List<String> rows(Fragment tab, int n) throws InterruptedException {
        // The wait needs the list to be visible and to hold exactly n rows once header and footer
        // views are subtracted. This way, a partly loaded list or a loading placeholder cannot
        // pass.
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE
                && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
        List<String> rows = new ArrayList<String>();
        List<String> letters = texts(list, R.id.gridgroup);
        // The letter headers are joined into a single first element. For example, the headers A
        // and B become "AB", and the row texts follow.
        rows.add(String.join("", letters));
        rows.addAll(texts(list, R.id.item_text1));
        return rows;
    }

    @Test
    public void theTabsListTheSongsArtistsAndAlbumsByFirstLetter() throws Exception {
        addSong(mApp, "Bolero", "Ravel", "Dances");
        addSong(mApp, "Air", "Bach", "Suites");
        addSong(mApp, "Aria", "Bach", "Goldberg"); // within a letter, in the order added
        // The static tab index is set before the activity is built, so it takes effect at
        // creation; being static, it outlives the activity.
        MyCategoryActivity.mCurrentTabIndex = 1;
        MyCategoryActivity activity = Robolectric.buildActivity(MyCategoryActivity.class).setup().get();
        int[] tabRow = new int[2];
        activity.findViewById(R.id.tab_title).getLocationInWindow(tabRow);
        int bar = activity.getActionBar().getHeight();
        // The tab row's y position in the window must be at least the action bar's height, and the
        // bar must have been laid out with a height above zero.
        assertTrue("tab row at " + tabRow[1] + " under the " + bar + " px bar", bar > 0 && tabRow[1] >= bar);

        // Worked example: Bolero, Air and Aria give the headers A and B and three song rows. The
        // artists Ravel, Bach and Bach collapse into two rows, headed "BR". The three albums give
        // the headers D, G and S.
        assertEquals(List.of("AB", "Air", "Aria", "Bolero"), rows(tab(activity, MyMusicFragment.class), 3));
        activity.findViewById(R.id.tab3).performClick();
        assertEquals(List.of("BR", "Bach", "Ravel"), rows(tab(activity, MyArtistsFragment.class), 2));
        activity.findViewById(R.id.tab4).performClick();
        assertEquals(List.of("DGS", "Dances", "Goldberg", "Suites"), rows(tab(activity, MyAlbumFragment.class), 3));
    }

    @Test
    public void anAlbumOpensAndPlaysItsSongs() throws Exception {
        // The recorded calls are strings, so the final check looks for an open call's exact text.
        List<String> calls = Host.recordPlaybackCalls(mApp);
        long first = addSong(mApp, "Prelude", "Bach", "Suites");
        long second = addSong(mApp, "Gigue", "Bach", "Suites");
        addSong(mApp, "Bolero", "Ravel", "Dances");
        MyCategoryActivity.mCurrentTabIndex = 3;
        MyCategoryActivity category = Robolectric.buildActivity(MyCategoryActivity.class).setup().get();
        MyAlbumFragment albums = tab(category, MyAlbumFragment.class);
        assertEquals(List.of("DS", "Dances", "Suites"), rows(albums, 2));

        ListView list = (ListView) albums.getView().findViewById(R.id.list);
        // Position 1 is the Suites album, the second of Dances and Suites; its detail page then
        // lists the two Bach songs.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(category).getNextStartedActivity();
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        ListView songs = album.getListView();
        // The wait holds until both songs are in the adapter, not just the first.
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 1);
        // The songs are listed by title and not in the order they were added, since Prelude was
        // added first.
        assertEquals(List.of("Gigue", "Prelude"), texts(songs, R.id.tone_name));

        // Counting past the header views, this row is the second song, Prelude. The expected call
        // hands over the whole album in display order, with the ids second and first, and starts
        // at index 1.
        int row = songs.getHeaderViewsCount() + 1;
        songs.performItemClick(songs.getChildAt(row), row, row);
        // the list hands the songs over from a worker thread
        waitFor(() -> calls.contains("open[[" + second + ", " + first + "], 1]"));
    }
}
