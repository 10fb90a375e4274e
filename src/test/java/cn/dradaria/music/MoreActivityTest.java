/*
 * Checks the More screen: how its Wi-Fi-only switch makes playback wait on mobile data, and that
 * list rows keep their right labels as they are reused while scrolling a short screen. Each test
 * starts from Host.freshStart and ends with Host.settle and a close of the shared database helper.
 * open() builds the activity and idles the main looper, so posted setup has run before any view is
 * read.
 */
package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;

import com.dradaria.widget.NubiaSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshStart(mApp);
    }

    @After
    public void closeDatabase() throws Exception {
        Host.settle();
        // The helper is a static singleton: closed, the next test opens its own database.
        DataSQLiteHelper.getInstance(mApp).close();
    }

    private MoreActivity open() {
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void wifiOnlySwitchMakesPlaybackAskBeforeAnOnlineSongOnMobileData() throws Exception {
        // The preference is turned off first, so the switch starts unchecked and a single click
        // turns it on.
        MusicUtils.setBooleanPref(mApp, "only_wifi_download_switch", false); // turned off earlier
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(ConnectivityManager.class);
        // Mobile data is the active, connected network, while Wi-Fi is reported as disconnected.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // The queue starts on the local song. The second entry, added with addSongRow, is the one
        // that next would move to.
        long[] queue = { Host.addSong(mApp, "Anthem", "Band", "First"),
                Host.addSongRow(mApp, 1, "101", "Willow Rain", "Lin Qiao", "River Town") };
        Host host = new Host(mApp);
        IMediaPlaybackService player = IMediaPlaybackService.Stub.asInterface(
                host.service(MediaPlaybackService.class).onBind(new Intent()));
        player.open(queue, 0);

        MoreActivity activity = open();
        NubiaSwitch wifiOnly = (NubiaSwitch) activity.findViewById(R.id.setting_only_wifi_switch);
        assertFalse(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertTrue(MusicUtils.getBooleanPref(mApp, "only_wifi_download_switch", false));

        // The next command arrives as a service start while Wi-Fi-only is on and only mobile data
        // is up. The test expects a DIALOG_SHOW broadcast and the audio id to stay on the first
        // song.
        mApp.startService(new Intent(MediaPlaybackService.NEXT_ACTION).setClass(mApp, MediaPlaybackService.class));
        host.deliverStarts();

        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> MediaPlaybackService.DIALOG_SHOW.equals(i.getAction())));
        assertEquals(queue[0], player.getAudioId());
    }

    @Test
    @Config(qualifiers = "w320dp-h180dp")
    public void scrollingTheListAwayAndBackKeepsEveryRowLabelled() throws Exception {
        MoreActivity activity = open();
        ListView list = activity.getListView();
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 1); // the screen is short

        String[] labels = { "Download over Wi-Fi only", "Scan for music", "Scan settings", "About", "Quit" };
        // Scrolling by 10000 pixels goes well past either end. After each scroll, every visible
        // row's first child must carry the label at first visible position plus i, which catches a
        // reused row still showing another row's text.
        for (int dy : new int[] { 10000, -10000 }) { // down to the end, then back to the top
            list.scrollListBy(dy);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                assertEquals(labels[list.getFirstVisiblePosition() + i], label.getText().toString());
            }
        }
        // After the upward scroll the list is back at its top row.
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
