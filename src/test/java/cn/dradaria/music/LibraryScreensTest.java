package cn.dradaria.music;

import static cn.dradaria.music.Host.addSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.IMusicScanService;
import cn.dradaria.music.scan.MusicScanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The library screens as a user drives them: the folder picker, the category tabs, an album. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private boolean mScanned;

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeDatabase() {
        DataSQLiteHelper.getInstance(mApp).close();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The visible texts of the views with this id, laid out on a phone-sized screen. */
    static List<String> texts(View root, int id) {
        layout(root);
        List<String> texts = new ArrayList<String>();
        collect(root, id, texts);
        return texts;
    }

    /** Lays the view out so that a list has its rows. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    private List<String> librarySongs() {
        List<String> titles = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(Uri.parse("content://nubia.music.preset/audios"),
                new String[] { "title" }, "type = 0", null, "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private void scanStorage(Host host) throws Exception {
        MusicScanService.setUiHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mScanned |= msg.what == 4;
            }
        });
        IMusicScanService scanner = IMusicScanService.Stub.asInterface(
                host.service(MusicScanService.class).onBind(new Intent()));
        scanner.setScanPathList(new ArrayList<String>());
        scanner.startScan();
        waitFor(() -> mScanned);
    }

    @Test
    public void choosingOneFolderKeepsOnlyItsSongs() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        Host.makeMp3(new File(storage, "Music/a.mp3"), 61, "Anthem", "Band", "First");
        Host.makeMp3(new File(storage, "Podcasts/b.mp3"), 61, "Ballad", "Singer", "Second");
        scanStorage(new Host(mApp));
        assertEquals(List.of("Anthem", "Ballad"), librarySongs());

        SelectMusicFolderActivity picker = Robolectric.buildActivity(SelectMusicFolderActivity.class).setup().get();
        ListView folders = (ListView) picker.findViewById(R.id.list_path);
        waitFor(() -> folders.getAdapter() != null);
        assertEquals(List.of("Music", "Podcasts"), texts(folders, R.id.folder_name));
        folders.performItemClick(folders.getChildAt(1), 1, 1); // Podcasts off
        picker.findViewById(R.id.bottom_confirm_layout).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("add_song_count", 0));
        assertEquals(List.of("Anthem"), librarySongs());
    }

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
        ListView list = (ListView) tab.getView().findViewById(R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE
                && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
        List<String> rows = new ArrayList<String>();
        List<String> letters = texts(list, R.id.gridgroup);
        rows.add(String.join("", letters));
        rows.addAll(texts(list, R.id.item_text1));
        return rows;
    }

    @Test
    public void theTabsListTheSongsArtistsAndAlbumsByFirstLetter() throws Exception {
        addSong(mApp, "Bolero", "Ravel", "Dances");
        addSong(mApp, "Air", "Bach", "Suites");
        addSong(mApp, "Aria", "Bach", "Goldberg"); // within a letter, in the order added
        MyCategoryActivity.mCurrentTabIndex = 1;
        MyCategoryActivity activity = Robolectric.buildActivity(MyCategoryActivity.class).setup().get();

        assertEquals(List.of("AB", "Air", "Aria", "Bolero"), rows(tab(activity, MyMusicFragment.class), 3));
        activity.findViewById(R.id.tab3).performClick();
        assertEquals(List.of("BR", "Bach", "Ravel"), rows(tab(activity, MyArtistsFragment.class), 2));
        activity.findViewById(R.id.tab4).performClick();
        assertEquals(List.of("DGS", "Dances", "Goldberg", "Suites"), rows(tab(activity, MyAlbumFragment.class), 3));
    }

    @Test
    public void anAlbumOpensAndPlaysItsSongs() throws Exception {
        List<String> calls = Host.recordPlaybackCalls(mApp);
        long first = addSong(mApp, "Prelude", "Bach", "Suites");
        long second = addSong(mApp, "Gigue", "Bach", "Suites");
        addSong(mApp, "Bolero", "Ravel", "Dances");
        MyCategoryActivity.mCurrentTabIndex = 3;
        MyCategoryActivity category = Robolectric.buildActivity(MyCategoryActivity.class).setup().get();
        MyAlbumFragment albums = tab(category, MyAlbumFragment.class);
        assertEquals(List.of("DS", "Dances", "Suites"), rows(albums, 2));

        ListView list = (ListView) albums.getView().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(category).getNextStartedActivity();
        AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
        ListView songs = album.getListView();
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 1);
        assertEquals(List.of("Gigue", "Prelude"), texts(songs, R.id.tone_name));

        int row = songs.getHeaderViewsCount() + 1;
        songs.performItemClick(songs.getChildAt(row), row, row);
        // the list hands the songs over from a worker thread
        waitFor(() -> calls.contains("open[[" + second + ", " + first + "], 1]"));
    }
}
