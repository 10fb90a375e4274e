/*
 * Runs the search screens as a user does: the hot word list shown on opening, suggestions while
 * typing, grouped local and online results after pressing go, the detail screen that the more
 * button opens, and playing a song tapped in that detail list. Each test resets the app through
 * Host.freshStart with storage mounted. Afterwards it waits for Host.settle and deletes every
 * musicInfos row, so a local song inserted by one test cannot appear in another test's results.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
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

import java.util.ArrayList;
import java.util.List;

/** Search as a user runs it: hot words, typing, the result groups, the detail list and playing a song. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The provider's database outlives a test: leave it empty for the next. */
    @After
    public void removeSongs() throws Exception {
        Host.settle();
        mApp.getContentResolver().delete(Uri.parse("content://nubia.music.preset/musicInfos"), null, null);
    }

    /**
     * Collects, in pre-order, the text of each view with this id that is itself visible. Only the
     * view's own visibility counts, so children of a hidden group are still visited. A matching
     * view that is not a TextView would fail the cast.
     */
    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<String>();
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    /**
     * Lays out at a fixed 1080 by 4000 pixels. The tall height makes the lists create rows for
     * every item the tests read.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    @Test
    public void hotWordsFromTheServerAreShown() throws Exception {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        ListView hotWords = (ListView) activity.findViewById(android.R.id.list);
        // Reads the adapter's items rather than row views, so no layout is needed; the items are
        // compared as strings to the four expected hot words.
        waitFor(() -> hotWords.getCount() > 0);
        List<Object> words = new ArrayList<Object>();
        for (int i = 0; i < hotWords.getCount(); i++) {
            words.add(hotWords.getItemAtPosition(i));
        }
        assertEquals(List.of("Morning", "Su Wan", "Paper Moon", "Ella Moss"), words);
    }

    @Test
    public void typingATitleListsLocalAndOnlineMatches() throws Exception {
        // A local song whose title contains the keyword, so the results below hold a Local group
        // as well as online songs.
        ContentValues song = new ContentValues();
        song.put("type", 0);
        song.put("data", "/sdcard/Music/Morning Walk.mp3");
        song.put("title", "Morning Walk");
        song.put("artist", "Kit Vale");
        song.put("album", "Roads");
        mApp.getContentResolver().insert(Uri.parse("content://nubia.music.preset/musicInfos"), song);
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText box = (EditText) activity.findViewById(R.id.nubia_search_src_text);

        box.setText("morning");
        View root = activity.findViewById(R.id.search_root_layout);
        // Lays out again on each poll, because suggestion rows appear in the view tree only after
        // a layout pass.
        waitFor(() -> { layout(root); return !texts(root, R.id.title).isEmpty(); });
        // The suggestions hold only the two online titles, not the local "Morning Walk".
        assertEquals(List.of("Morning Ferry", "Morning Star"), texts(root, R.id.title));

        activity.findViewById(R.id.nubia_search_go_btn).performClick();
        ExpandableListView results = (ExpandableListView) activity.findViewById(R.id.search_result_list);
        // The wait ends once both group headers are laid out. The titles then list the local match
        // before the online ones.
        waitFor(() -> { layout(root); return texts(results, R.id.music_type).size() == 2; });
        assertEquals(List.of("Local", "Songs"), texts(results, R.id.music_type));
        assertEquals(List.of("Morning Walk", "Morning Ferry", "Morning Star"), texts(results, R.id.title));

        // Child 2 is the third laid-out row of the result list; its more button must start the
        // detail screen for the "music" category with the typed keyword.
        results.getChildAt(2).findViewById(R.id.more).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("music", detail.getStringExtra("category"));
        assertEquals("morning", detail.getStringExtra("keyword"));
    }

    @Test
    public void anEmptyBoxShowsTheHotWordsAndSearchesNothing() throws Exception {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText box = (EditText) activity.findViewById(R.id.nubia_search_src_text);
        box.setText("moss");
        // Text typed and then replaced by spaces alone must leave the screen as if nothing had
        // been searched.
        box.setText("  ");
        activity.findViewById(R.id.nubia_search_go_btn).performClick();
        // A fixed 50 polls of 10 ms, because the check is that nothing appears, so there is no
        // condition to wait for.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Null means the suggestion and result lists were never added to the view tree, while the
        // hot word list stays visible.
        assertNull(activity.findViewById(R.id.quick_search_list));
        assertNull(activity.findViewById(R.id.search_result_list));
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void theSongDetailListPlaysTheSongTapped() throws Exception {
        // Host.recordPlaybackCalls records each call as a string, e.g. "enqueue[[42], 1]".
        List<String> calls = Host.recordPlaybackCalls(mApp);

        Intent intent = new Intent(mApp, SearchDetailActivity.class)
                .putExtra("category", "music").putExtra("keyword", "morning");
        SearchDetailActivity activity = Robolectric.buildActivity(SearchDetailActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.online_list);
        waitFor(() -> { layout(list.getRootView()); return !texts(list, R.id.artist_name).isEmpty(); });
        assertEquals(List.of("Morning Ferry", "Morning Star"), texts(list, R.id.artist_name));
        MusicUtils.setBooleanPref(mApp, "only_wifi_download_switch", false);
        // Taps the first online row, passing its adapter id as the click id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();

        assertEquals(1, calls.size());
        // The regex keeps only the digits in the first brackets, so "enqueue[[42], 1]" gives 42;
        // any other form leaves the string whole, and the parse fails.
        long audioId = Long.parseLong(calls.get(0).replaceAll("enqueue\\[\\[(\\d+)\\], 1\\]", "$1"));
        // The enqueued id must resolve in the provider's audios table to a row titled like the
        // tapped song.
        try (Cursor c = mApp.getContentResolver().query(
                Uri.parse("content://nubia.music.preset/audios/" + audioId), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning Ferry", c.getString(c.getColumnIndexOrThrow("title")));
        }
    }
}
