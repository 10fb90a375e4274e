/*
 * Drives the playlist, favourites and song-deletion screens under Robolectric the way a user taps
 * through them, then checks both what the lists show and what the content provider's tables hold.
 * Each test seeds songs through Host, opens activities with open, and clicks real views. A screen
 * started for a result is bridged by hand: the test reads the started intent from the caller's
 * shadow, opens that activity itself, taps its button, and feeds the result back with
 * receiveResult. The layout and texts helpers come from LibraryScreensTest, and waiting goes
 * through Host.waitFor.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.addSong;
import static cn.dradaria.music.LibraryScreensTest.layout;
import static cn.dradaria.music.LibraryScreensTest.texts;
import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;

import com.android.internal.view.menu.MenuView;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Playlists, favourites and deleting songs as a user does them on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Base URI of the app's provider; a table name is appended to it, e.g. PROVIDER + "playlists".
     */
    private static final String PROVIDER = "content://nubia.music.preset/";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        // The song files these tests check for live under the external storage directory, so
        // storage is reported as mounted before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeDatabase() throws Exception {
        // Host.settle runs before the close, so work still pending from the test does not meet a
        // closed database.
        Host.settle();
        DataSQLiteHelper.getInstance(mApp).close();
    }

    /**
     * Reads one column of every row in a provider table, ordered by that same column so the
     * comparisons below see a fixed order. An empty table gives an empty list, and the cursor is
     * closed by the try block.
     */
    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(Uri.parse(PROVIDER + table), new String[] { column },
                null, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs the work it posted before the test looks at its views. The intent may be
     * null, as the favourites and category tests pass.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Types the name into the playlist name dialog, saves, and hands its result back to the caller. */
    private static void name(Activity caller, Class<? extends Activity> dialog, String name) {
        // The peek leaves the intent in the queue so it can serve as the request that
        // receiveResult matches. The get then takes it out, so the next lookup sees the activity
        // started after it.
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        Activity screen = open(dialog, shadowOf(caller).getNextStartedActivityForResult().intent);
        ((EditText) screen.findViewById(R.id.playlistname)).setText(name);
        screen.findViewById(R.id.ok).performClick();
        // Hands the dialog's result code and data to the caller, as if the dialog had finished and
        // returned.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen's more menu and picks a row. */
    private void chooseMore(Activity activity, int row) {
        activity.findViewById(R.id.more_menu).performClick();
        pickPopupRow(row);
    }

    /**
     * Idles first so the popup is showing, then lays out its list, because getChildAt returns
     * nothing for rows that were never laid out. A second idle lets the click's posted work run.
     */
    private void pickPopupRow(int row) {
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        layout(rows);
        rows.performItemClick(rows.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts only data rows by subtracting header and footer views, waits until there are n of
     * them, then reads their tone_name texts.
     */
    private static List<String> shownSongs(ListView list, int n) throws InterruptedException {
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
        return texts(list, R.id.tone_name);
    }

    /** The action mode bar's button of this menu item. */
    static View actionItem(Activity activity, int itemId) {
        // The action mode bar's item views exist only after the decor view is measured and laid
        // out. The assert names the missing id if the search finds nothing.
        View root = activity.getWindow().getDecorView();
        layout(root);
        View item = find(root, itemId);
        assertTrue("no action item " + itemId, item != null);
        return item;
    }

    /**
     * Depth-first, pre-order search that returns the first menu item view whose item id matches.
     * Item views with no item data are skipped, and a view that is not a ViewGroup ends the loop
     * at once.
     */
    private static View find(View view, int itemId) {
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void longPress(AbsListView list, int position) {
        // Calls the long-click listener directly rather than sending touch events. It passes
        // position as both position and id, and getChildAt(position) assumes the list is scrolled
        // to its top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    @Test
    public void aNewPlaylistIsFilledFromTheSongList() throws Exception {
        long air = addSong(mApp, "Air", "Bach", "Suites");
        long bolero = addSong(mApp, "Bolero", "Ravel", "Dances");
        addSong(mApp, "Canon", "Pachelbel", "Canons");
        // The tab index is static, so it is set before the activity is built, and each test that
        // opens this screen sets it for itself.
        MyCategoryActivity.mCurrentTabIndex = 0;
        MyCategoryActivity category = open(MyCategoryActivity.class, null);
        Fragment tab = category.getSupportFragmentManager().getFragments().get(0);
        GridView grid = (GridView) tab.getView().findViewById(R.id.grid_view);
        // After freshStart there are no user playlists, so the grid holds only its two fixed
        // cells.
        waitFor(() -> grid.getCount() == 2);
        assertEquals(List.of("Favourites", "New playlist"), texts(grid, R.id.item_text));

        // Cell 1 is "New playlist". The screen it starts for a result is answered by name.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        name(category, CreatePlaylistActivity.class, "Road");

        // Once the new name comes back, the category screen starts the playlist's detail screen
        // with this intent.
        PlayListDetailActivity detail = open(PlayListDetailActivity.class, shadowOf(category).getNextStartedActivity());
        assertEquals("Road", ((TextView) detail.findViewById(R.id.title_name)).getText().toString());
        chooseMore(detail, 0); // add songs, the empty playlist's first row
        // The request is kept so the picker's result can be matched to it below.
        Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
        PlaylistAddMusicActivity picker = open(PlaylistAddMusicActivity.class, request);
        ListView songs = (ListView) picker.findViewById(R.id.list_path);
        waitFor(() -> songs.getCount() == 3);
        // Rows 0 and 1 are ticked; the final assertions show they are Air and Bolero, so Canon
        // stays out.
        layout(songs);
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        picker.findViewById(R.id.bottom_confirm_layout).performClick();
        // Confirming finishes the picker once the songs are written; only then is its result code
        // handed back, with no data.
        waitFor(picker::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(picker).getResultCode(), null);

        assertEquals(List.of("Air", "Bolero"), shownSongs(detail.getListView(), 2));
        assertEquals(List.of(String.valueOf(air), String.valueOf(bolero)), column("playlistDatas", "audio_id"));
    }

    @Test
    public void aSongTickedThenUntickedAfterSelectAllIsNotAdded() throws Exception {
        // Trace of the ticks below: tapping Air ticks 1 song; select all ticks all 3; tapping Air
        // again leaves Bolero and Canon, the two ids expected at the end.
        long[] songs = { addSong(mApp, "Air", "Bach", "Suites"), addSong(mApp, "Bolero", "Ravel", "Dances"),
                addSong(mApp, "Canon", "Pachelbel", "Canons") };
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Road");
        values.put("playlist_type", 1);
        // The playlist is inserted straight into the provider, and its id is the last path segment
        // of the returned URI.
        String id = mApp.getContentResolver().insert(Uri.parse(PROVIDER + "playlists"), values).getLastPathSegment();
        PlaylistAddMusicActivity picker = open(PlaylistAddMusicActivity.class,
                new Intent(mApp, PlaylistAddMusicActivity.class).putExtra("playlist_id", Long.parseLong(id)));
        ListView list = (ListView) picker.findViewById(R.id.list_path);
        waitFor(() -> list.getCount() == 3);
        layout(list);

        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(R.id.select_all_item).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0); // Air unticked again
        picker.findViewById(R.id.bottom_confirm_layout).performClick();
        waitFor(picker::isFinishing);

        assertEquals(List.of(String.valueOf(songs[1]), String.valueOf(songs[2])), column("playlistDatas", "audio_id"));
    }

    @Test
    public void selectAllAfterANewPlaylistIsMadeSelectsEveryPlaylistAtOnce() throws Exception {
        long air = addSong(mApp, "Air", "Bach", "Suites");
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Road");
        values.put("playlist_type", 1);
        mApp.getContentResolver().insert(Uri.parse(PROVIDER + "playlists"), values);
        // The screen gets the one song to add through the "audioslist" extra; its list starts with
        // the single playlist Road.
        AddToPlaylistActivity screen = open(AddToPlaylistActivity.class,
                new Intent(mApp, AddToPlaylistActivity.class).putExtra("audioslist", new long[] { air }));
        ListView list = (ListView) screen.findViewById(R.id.list_path);
        waitFor(() -> list.getCount() == 1);
        screen.findViewById(R.id.select_all_item).performClick();

        // Making "Night drive" from this screen adds a second row to the list the test is waiting
        // on.
        screen.findViewById(R.id.addplaylist).performClick();
        name(screen, CreatePlaylistActivity.class, "Night drive");
        waitFor(() -> list.getCount() == 2);
        // The expectation: after the list grows, one more select-all tap leaves every row ticked,
        // old and new.
        screen.findViewById(R.id.select_all_item).performClick();

        layout(list);
        List<Boolean> ticked = new ArrayList<Boolean>();
        // Reads each laid-out row's choose_icon checkbox, in list order.
        for (int i = 0; i < list.getChildCount(); i++) {
            ticked.add(((CheckBox) list.getChildAt(i).findViewById(R.id.choose_icon)).isChecked());
        }
        assertEquals(List.of(true, true), ticked);
    }

    @Test
    public void aPlaylistIsRenamedTrimmedAndDeletedFromItsScreen() throws Exception {
        // Air's file path, checked after the song leaves the playlist to show that removing it
        // from a playlist keeps the file.
        File air = new File(Environment.getExternalStorageDirectory(), "Music/Air.mp3");
        long[] songs = { addSong(mApp, "Air", "Bach", "Suites"), addSong(mApp, "Bolero", "Ravel", "Dances") };
        ContentValues values = new ContentValues();
        values.put("playlist_name", "Road");
        values.put("playlist_type", 1);
        String id = mApp.getContentResolver().insert(Uri.parse(PROVIDER + "playlists"), values).getLastPathSegment();
        MusicUtils.addToPlaylist(mApp, songs, Long.parseLong(id));
        // The detail screen takes the playlist id as a string extra alongside the type.
        PlayListDetailActivity detail = open(PlayListDetailActivity.class, new Intent(mApp, PlayListDetailActivity.class)
                .putExtra("playlistid", id).putExtra("playlisttype", 1));
        ListView list = detail.getListView();
        assertEquals(List.of("Air", "Bolero"), shownSongs(list, 2));

        // Row 2 of this playlist's more menu leads to RenamePlaylist, which name answers; the
        // title bar must show the new name.
        chooseMore(detail, 2);
        name(detail, RenamePlaylist.class, "Night drive");
        assertEquals("Night drive", ((TextView) detail.findViewById(R.id.title_name)).getText().toString());

        // Data rows start after the header views, so the header count is Air's index.
        int airRow = list.getHeaderViewsCount();
        longPress(list, airRow);
        actionItem(detail, 14).performClick(); // remove from the list
        Intent request = shadowOf(detail).peekNextStartedActivityForResult().intent;
        DeleteItems confirm = open(DeleteItems.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        confirm.findViewById(R.id.delete).performClick();
        shadowOf(detail).receiveResult(request, shadowOf(confirm).getResultCode(), null);
        assertEquals(List.of("Bolero"), shownSongs(list, 1));
        assertTrue(air.exists());

        // Row 3 opens a confirm dialog; button1 accepts it, and the idle lets the delete run.
        chooseMore(detail, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(detail.isFinishing());
        // Deleting the playlist empties the playlists table but leaves both songs in audios.
        assertEquals(List.of(), column("playlists", "playlist_name"));
        assertEquals(List.of("Air", "Bolero"), column("audios", "title"));
    }

    @Test
    public void aSongFavouredInThePlayerIsInTheFavourites() throws Exception {
        // The Host is made before playAll, so it can deliver the service starts that call causes.
        Host host = new Host(mApp);
        long[] songs = { addSong(mApp, "Air", "Bach", "Suites"), addSong(mApp, "Bolero", "Ravel", "Dances") };
        // Position 1 makes Bolero the current song; the favourite tap below marks that song, so
        // only Bolero appears in the favourites.
        MusicUtils.playAll(mApp, songs, 1);
        ShadowLooper.idleMainLooper();
        host.deliverStarts();
        MediaPlaybackActivityJoygorNew player = open(MediaPlaybackActivityJoygorNew.class,
                new Intent(MediaPlaybackService.PLAYBACK_VIEWER));

        player.findViewById(R.id.fav_txt).performClick();
        // Polls the favorites table until the tap's row is written, before opening the favourites
        // screen.
        waitFor(() -> column("favorites", "audio_id").size() == 1);

        MyFavoriteDetailActivity favourites = open(MyFavoriteDetailActivity.class, null);
        assertEquals(List.of("Bolero"), shownSongs(favourites.getListView(), 1));
    }

    @Test
    public void twoSongsChosenInTheSongListAreDeletedWithTheirFiles() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        long air = addSong(mApp, "Air", "Bach", "Suites");
        long bolero = addSong(mApp, "Bolero", "Ravel", "Dances");
        long canon = addSong(mApp, "Canon", "Pachelbel", "Canons");
        // Air is favoured first so the test can see that deleting it also removes its favourites
        // row.
        MusicUtils.addToPlayFavorite(mApp, new long[] { air });
        Host host = new Host(mApp);
        // The queue is Air, Canon, Bolero from position 0. After Air and Bolero are deleted, only
        // Canon may remain in the service's queue.
        MusicUtils.playAll(mApp, new long[] { air, canon, bolero }, 0);
        ShadowLooper.idleMainLooper();
        host.deliverStarts();
        MyCategoryActivity.mCurrentTabIndex = 1;
        MyCategoryActivity category = open(MyCategoryActivity.class, null);
        ListView list = null;
        // Picks the song-list fragment from the category screen's fragments, wherever it sits
        // among them.
        for (Fragment tab : category.getSupportFragmentManager().getFragments()) {
            if (tab instanceof MyMusicFragment) {
                list = (ListView) tab.getView().findViewById(R.id.list);
            }
        }
        // Copied into a variable that is never reassigned, so the waitFor lambdas can use it.
        ListView songs = list;
        waitFor(() -> songs.isShown() && songs.getCount() - songs.getFooterViewsCount() == 3);
        layout(songs);

        // The long press starts selection with row 0, and the click adds row 1; per the final
        // asserts, these are Air and Bolero.
        longPress(songs, 0);
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        actionItem(category, 25).performClick(); // more
        // Row 0 of the more popup asks for the delete, which DeleteItems then confirms.
        pickPopupRow(0); // delete
        Intent request = shadowOf(category).peekNextStartedActivityForResult().intent;
        DeleteItems confirm = open(DeleteItems.class, shadowOf(category).getNextStartedActivityForResult().intent);
        confirm.findViewById(R.id.delete).performClick();
        shadowOf(category).receiveResult(request, shadowOf(confirm).getResultCode(), null);

        // One row must remain in the list, the table, the storage directory and the play queue,
        // and no favourites row may remain.
        waitFor(() -> songs.getCount() - songs.getFooterViewsCount() == 1);
        assertEquals(List.of("Canon"), texts(songs, R.id.item_text1));
        assertEquals(List.of("Canon"), column("audios", "title"));
        assertEquals(List.of(), column("favorites", "audio_id"));
        assertFalse(new File(storage, "Music/Air.mp3").exists());
        assertFalse(new File(storage, "Music/Bolero.mp3").exists());
        assertTrue(new File(storage, "Music/Canon.mp3").exists());
        assertArrayEquals(new long[] { canon }, MusicUtils.sService.getQueue());
    }
}
