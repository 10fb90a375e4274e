/*
 * Tests the player's lyric views: a synced lyric file named after the song's title and artist is
 * written into the lyric cache, the song is played through the bound service, and the player
 * activity is built on the playback viewer intent. The helpers move playback forward by idling for
 * the gap between the service's position and a target time. They tap views the way a single finger
 * would, and they read which line a lyric view highlights from its ForegroundColorSpan. After each
 * test, the shared database helper is closed and the static service handle in MusicUtils is
 * cleared.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.PathManager;
import cn.dradaria.music.view.LyricScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The player's lyric pages as a user drives them: the synced lyric, its timing and a search. */
@RunWith(RobolectricTestRunner.class)
public class LyricScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;
    private ActivityController<MediaPlaybackActivityJoygorNew> mPlayerController;
    private MediaPlaybackActivityJoygorNew mPlayer;

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        mHost = new Host(mApp);
    }

    @After
    public void closeDatabase() throws Exception {
        Host.settle();
        DataSQLiteHelper.getInstance(mApp).close();
        // Clearing the static handle keeps the next test from reaching this test's service.
        MusicUtils.sService = null;
    }

    private static String lyricCache(Application app) {
        // Lyric files written here as "<title>-<artist>.lrc" are the ones the tests expect the
        // player to find for a song.
        return PathManager.getInstance(app).getCachePath(PathManager.PathTag.LYRIC);
    }

    /** Plays the song from a screen that holds the service, as the home screen's mini bar does, and opens the player. */
    private void play(String title, String artist) throws Exception {
        // Idling after the bind lets the connection be delivered before playAll uses the service.
        MusicUtils.bindToService(mApp, null);
        ShadowLooper.idleMainLooper();
        // The queue holds one newly added song and starts at index 0.
        MusicUtils.playAll(mApp, new long[] {Host.addSong(mApp, title, artist, "Album")}, 0);
        mPlayerController = Robolectric.buildActivity(MediaPlaybackActivityJoygorNew.class,
                new Intent(MediaPlaybackService.PLAYBACK_VIEWER)).setup();
        mPlayer = mPlayerController.get();
        // The player gets 200 ms of idle time to start the song and load its lyric.
        PlaybackScreensTest.idle(200);
    }

    private static boolean showsLyric(LyricScrollView view) {
        // A loaded lyric's text starts with a line break, and any other text counts as not yet
        // shown. The null check covers a view that is not in the current layout.
        return view != null && view.getText().toString().startsWith("\n");
    }

    /** A finger's tap, and the wait that tells it from a double tap. */
    private static void tap(View view) {
        // A down and an up event at the same point 50 ms apart make a tap. The 400 ms idle
        // afterwards lets the single-tap action fire.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        PlaybackScreensTest.idle(400);
    }

    /** Waits for the album page's small lyric, then taps it to open the lyric page. */
    private LyricScrollView openLyricPage() throws Exception {
        final LyricScrollView small = (LyricScrollView) mPlayer.findViewById(R.id.shrink_lyric);
        waitFor(() -> showsLyric(small));
        // The tap goes to the album area only after the small lyric is showing, and the lyric page
        // counts as open once its own lyric view shows text.
        tap(mPlayer.findViewById(R.id.album_relativelayout));
        waitFor(() -> showsLyric((LyricScrollView) mPlayer.findViewById(R.id.lyric)));
        return (LyricScrollView) mPlayer.findViewById(R.id.lyric);
    }

    /** Lets the song play on to the given position. */
    private static void playTo(long position) throws Exception {
        // Idles for the target minus the service's current position. For example, at 1200 ms a
        // call to playTo(4500) idles 3300 ms; a target already passed gives a negative value.
        PlaybackScreensTest.idle(position - MusicUtils.sService.position());
    }

    private static String highlighted(LyricScrollView lyric) {
        Spanned text = (Spanned) ((TextView) lyric.getChildAt(0)).getText();
        // The first ForegroundColorSpan marks the sung line, and trimming drops the line breaks
        // around it. If no line is highlighted, the array access throws.
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().trim();
    }

    private LyricScrollView playWithCachedLyric() throws Exception {
        // The lines start at 0.5 s, 4 s and 8 s, so the positions 4.5 s and 9 s fall in the second
        // and third lines.
        Files.write(new File(lyricCache(mApp), "Harbour-Artist.lrc").toPath(),
                "[00:00.50]first line\n[00:04.00]second line\n[00:08.00]third line\n".getBytes(StandardCharsets.UTF_8));
        play("Harbour", "Artist");
        return openLyricPage();
    }

    @Test
    public void theLyricPageShowsTheSungLineAndMovesOn() throws Exception {
        LyricScrollView lyric = playWithCachedLyric();

        playTo(4500);
        assertEquals("second line", highlighted(lyric));
        // The scroll position at 4.5 s is kept, so the test can check that the view has scrolled
        // further down by 9 s.
        int scrollY = lyric.getScrollY();

        playTo(9000);
        assertEquals("third line", highlighted(lyric));
        assertTrue(lyric.getScrollY() > scrollY);
    }

    @Test
    public void afterThePlayerIsClosedTheNextSongsLyricSyncsOnTheAlbumPage() throws Exception {
        // The next song's lyric is cached before anything plays, so it can be found once the queue
        // moves on to that song.
        Files.write(new File(lyricCache(mApp), "Copper Rain-Artist.lrc").toPath(),
                "[00:00.50]rain one\n[00:04.00]rain two\n".getBytes(StandardCharsets.UTF_8));
        playWithCachedLyric();
        // Copper Rain is appended after Harbour, so a next command moves playback to it.
        MusicUtils.addToCurrentPlaylist(mApp, new long[] {Host.addSong(mApp, "Copper Rain", "Artist", "Album")});
        // The player goes through its whole lifecycle before the song changes, so the new song's
        // lyric has to reach a freshly built player.
        mPlayerController.pause().stop().destroy();
        // The next command goes out as a broadcast, and idling the main looper delivers it.
        mApp.sendBroadcast(new Intent("cn.dradaria.music.preset.musicservicecommand.next"));
        ShadowLooper.idleMainLooper();

        mPlayer = Robolectric.buildActivity(MediaPlaybackActivityJoygorNew.class,
                new Intent(MediaPlaybackService.PLAYBACK_VIEWER)).setup().get();
        LyricScrollView small = (LyricScrollView) mPlayer.findViewById(R.id.shrink_lyric);
        // Waiting for the new song's first line as well keeps Harbour's stale lyric from passing
        // the check.
        waitFor(() -> showsLyric(small) && small.getText().toString().contains("rain one"));
        playTo(4500);
        waitFor(() -> "rain two".equals(highlighted(small)));
    }

    @Test
    public void draggingTheLyricInAdjustModeSetsTheSongsOffset() throws Exception {
        LyricScrollView lyric = playWithCachedLyric();
        playTo(4500);
        // This click switches the lyric page into adjust mode, and the visible adjust panel
        // confirms the switch.
        mPlayer.findViewById(R.id.playmod_txt).performClick();
        assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.lyric_adjust).getVisibility());

        // one line up: the third line, sung at 8 s, comes to the middle
        TextView text = (TextView) lyric.getChildAt(0);
        int line = text.getLayout().getLineTop(2) - text.getLayout().getLineTop(1);
        long now = SystemClock.uptimeMillis();
        lyric.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300 - line / 2, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300 - line, 0));
        lyric.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 300 - line, 0));

        // The expected offset is 8000 minus the current position, within 1 ms; for example, at
        // 4500 ms it is 3500. It is stored under the title plus "-lyric-offset".
        assertEquals(8000 - MusicUtils.sService.position(), MusicUtils.getIntPref(mApp, "Harbour-lyric-offset", 0), 1);
    }

    @Test
    public void aLyricSearchOffersTheFoundLyricsAndTheChosenOneIsShown() throws Exception {
        play("Northern Line", "Tom Reed");
        openLyricPage();

        // The search starts from this button once the dialog's button1 is clicked, and it opens
        // the chooser for a result.
        mPlayer.findViewById(R.id.fav_txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowActivity player = shadowOf(mPlayer);
        waitFor(() -> player.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult search = player.getNextStartedActivityForResult();
        // The chooser is handed the two lyrics the search found.
        assertEquals(2, search.intent.getStringArrayListExtra("urls").size());

        MultiLyricChoiceActivity chooser = Robolectric.buildActivity(MultiLyricChoiceActivity.class, search.intent)
                .setup().get();
        ViewPager pages = (ViewPager) chooser.findViewById(R.id.multi_lyric_viewpager);
        // Both pages must exist and each must show a loaded lyric before the second one is chosen.
        waitFor(() -> pages.getChildCount() == 2
                && showsLyric((LyricScrollView) pages.getChildAt(0).findViewById(R.id.lyric))
                && showsLyric((LyricScrollView) pages.getChildAt(1).findViewById(R.id.lyric)));
        pages.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        chooser.findViewById(R.id.multi_lyric_choose).performClick();
        Intent chosen = shadowOf(chooser).getResultIntent();
        // The chooser's result is handed to the player in the same way as for the folder picker,
        // with the chosen lyric's file path in the "path" extra.
        player.receiveResult(search.intent, shadowOf(chooser).getResultCode(), chosen);

        String path = chosen.getStringExtra("path");
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .contains("[00:10.00]Tom Reed"));
        // the chosen lyric has the artist's line at 10 s, the first one found at 6 s
        final LyricScrollView lyric = (LyricScrollView) mPlayer.findViewById(R.id.lyric);
        waitFor(() -> showsLyric(lyric));
        // At 8 s the chosen lyric still highlights the title line, which comes before its 10 s
        // line; the first lyric found would already be past its 6 s line.
        playTo(8000);
        assertEquals("Northern Line", highlighted(lyric));
    }
}
