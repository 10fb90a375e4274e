/*
 * Plays songs through MusicUtils and the playback service, then checks what the player, mini bar,
 * queue manager, sleep timer, ringtone setting and home-screen widget do. Each test starts from
 * Host.freshStart with a new Host and closes the shared database helper at the end. The play
 * helper adds songs to the library, starts them with playAll, idles the main looper and has the
 * Host deliver the starts, so sService can be read right after it. Clicks are followed by looper
 * idling so the work they post runs before assertions.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.widget.MusicWidget;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The playback screens as a user drives them, over the real service and library. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
        mHost = new Host(mApp);
    }

    @After
    public void closeDatabase() throws Exception {
        Host.settle();
        DataSQLiteHelper.getInstance(mApp).close();
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that span,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long[] play(String... titles) throws Exception {
        // Each title becomes a song by Artist on Album. The ids keep title order, and playAll
        // starts at index 0, so the first title plays first.
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = Host.addSong(mApp, titles[i], "Artist", "Album");
        }
        MusicUtils.playAll(mApp, ids, 0);
        ShadowLooper.idleMainLooper();
        // Hands over the service starts that playAll caused once the looper has run. The tests
        // read MusicUtils.sService right after this.
        mHost.deliverStarts();
        return ids;
    }

    private MediaPlaybackActivityJoygorNew openPlayer() {
        // Opened with the PLAYBACK_VIEWER action, then given 200 ms of looper time so its posted
        // updates run before the tests read its views.
        MediaPlaybackActivityJoygorNew player = Robolectric.buildActivity(MediaPlaybackActivityJoygorNew.class,
                new Intent(MediaPlaybackService.PLAYBACK_VIEWER)).setup().get();
        idle(200);
        return player;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the player's more menu and picks a row. */
    private void chooseMore(Activity player, int row) {
        player.findViewById(R.id.ark_more_menu).performClick();
        ShadowLooper.idleMainLooper();
        // The more menu shows as a popup whose content view is the row list. Rows are clicked by
        // position, so the row numbers used by the tests depend on the menu order.
        ListView rows = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(View view) {
        // Depth-first search that returns the first ListView, the view itself included, or null.
        // For a view that is not a ViewGroup, the loop condition fails at once.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theNowPlayingScreenShowsTheQueueAndNextMovesOn() throws Exception {
        play("First song", "Second song");
        MediaPlaybackActivityJoygorNew player = openPlayer();
        assertEquals("First song", text(player, R.id.song_name));

        player.findViewById(R.id.next_btn).performClick();
        idle(100);

        assertEquals("Second song", text(player, R.id.song_name));
        assertTrue(MusicUtils.sService.isPlaying());
    }

    @Test
    public void theSongListsAndArtistCategoriesOpenAgainAfterASongHasPlayed() throws Exception {
        play("Harbour Lights", "Copper Rain");
        // Two passes make the second opening follow a fully destroyed first one, after a song has
        // already played.
        for (int i = 0; i < 2; i++) {
            // The static tab index is set before every build so the category screen opens on index
            // 1, the songs tab.
            MyCategoryActivity.mCurrentTabIndex = 1;
            ActivityController<MyCategoryActivity> songs = Robolectric.buildActivity(MyCategoryActivity.class).setup();
            ShadowLooper.idleMainLooper();
            songs.pause().stop().destroy();
            ListView region = (ListView) Robolectric.buildActivity(ArtistCategoryActivity.class,
                    new Intent().putExtra("AreaType", "chinese_")).setup().get().findViewById(R.id.list);
            waitFor(() -> region.getCount() - region.getFooterViewsCount() == 2); // the hot artist, then by letter
        }
        // With Harbour Lights playing, this next command must move to Copper Rain. That shows the
        // service still answers after the screens were rebuilt.
        mApp.sendBroadcast(new Intent("cn.dradaria.music.preset.musicservicecommand.next"));
        ShadowLooper.idleMainLooper();
        assertEquals("Copper Rain", MusicUtils.sService.getTrackName());
    }

    @Test
    public void anAudioFileHandedInByAnotherAppIsPlayed() throws Exception {
        File mp3 = Host.makeMp3(new File(mApp.getCacheDir(), "shared.mp3"), 30, "Shared tune", "Guest", "Inbox");
        // An ACTION_VIEW intent with a file URI is how another app hands a song to the player. The
        // title checked below is the tag that makeMp3 wrote.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(mp3));
        MediaPlaybackActivityJoygorNew player = Robolectric.buildActivity(MediaPlaybackActivityJoygorNew.class,
                view).setup().get();
        idle(200);

        assertEquals("Shared tune", text(player, R.id.song_name));
        assertTrue(MusicUtils.isPlaying());
    }

    @Test
    public void theMiniBarPausesAndResumes() throws Exception {
        play("Only song");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The bar sits alone in a bare activity, so lookups by id find only its own views.
        MiniMusicPlayBar bar = new MiniMusicPlayBar(screen);
        screen.setContentView(bar);
        ShadowLooper.idleMainLooper();
        assertEquals("Only song", text(screen, R.id.label_text));
        // Laying out the decor view gives the label a real size. The width check then shows the
        // bar is not collapsed.
        LibraryScreensTest.layout(screen.getWindow().getDecorView());
        assertTrue(screen.findViewById(R.id.label_text).getWidth() > 0);

        screen.findViewById(R.id.play_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MusicUtils.sService.isPlaying());

        screen.findViewById(R.id.play_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MusicUtils.sService.isPlaying());
    }

    @Test
    public void thePlayManagerJumpsToASongRemovesTheChosenRowAndClearsTheQueue() throws Exception {
        long[] ids = play("One", "Two", "Three");
        PlayManagerActivity manager = Robolectric.buildActivity(PlayManagerActivity.class).setup().get();
        waitFor(() -> manager.findViewById(android.R.id.list) != null
                && ((ListView) manager.findViewById(android.R.id.list)).getCount() == 3);
        ListView list = (ListView) manager.findViewById(android.R.id.list);

        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("Three", MusicUtils.sService.getTrackName());

        // The listener is called directly for position 1, the row for Two, before the remove
        // action. The queue should then hold One and Three in that order.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        PlaylistScreensTest.actionItem(manager, 14).performClick(); // remove
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(ids[0], ids[2]), Arrays.stream(MusicUtils.sService.getQueue()).boxed().toList());

        manager.getActionBar().getCustomView().findViewById(R.id.playmanager_clear_menu).performClick();
        // The clear action asks for confirmation, and button1 is the button that confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, MusicUtils.sService.getQueue().length);
        assertFalse(MusicUtils.sService.isPlaying());
    }

    @Test
    public void theSleepTimersAlarmStopsPlayback() throws Exception {
        play("Lullaby");
        MediaPlaybackActivityJoygorNew player = openPlayer();
        chooseMore(player, 0);
        // The timer choices are in a dialog, and the helper finds its first ListView. Clicking row
        // 1 should leave an alarm scheduled.
        ListView times = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        times.performItemClick(times.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is sent at once instead of waiting for its time, and the
        // looper run delivers it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        assertFalse(MusicUtils.sService.isPlaying());
    }

    @Test
    public void setAsRingtoneWritesTheRingtoneSetting() throws Exception {
        play("Bell");
        MediaPlaybackActivityJoygorNew player = openPlayer();
        chooseMore(player, 2);

        String ringtone = Settings.System.getString(mApp.getContentResolver(), Settings.System.RINGTONE);
        // The ringtone setting must equal a file URI built from the playing song's absolute path.
        assertEquals(Uri.fromFile(new File(MusicUtils.sService.getAbsolutePath())).toString(), ringtone);
    }

    @Test
    public void theWidgetShowsThePlayingTitle() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        shadowOf(widgets).createWidget(MusicWidget.class, R.layout.music_widget_layout);
        // the widget updates by provider, which goes to the system's widget service: keep what it is sent
        final RemoteViews[] pushed = new RemoteViews[1];
        // Replaces the manager's mService with a proxy that returns null for every call. It keeps
        // only the RemoteViews passed as the second argument of updateAppWidgetProvider. Each push
        // overwrites the one before, so the last one is kept.
        ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        pushed[0] = (RemoteViews) args[1];
                    }
                    return null;
                }));
        play("On the home screen");

        // The kept RemoteViews are inflated into a throwaway parent, so the test reads the title
        // the widget would really show.
        View shown = pushed[0].apply(mApp, new FrameLayout(mApp));
        assertEquals("On the home screen", ((TextView) shown.findViewById(R.id.title)).getText().toString());
    }
}
