/*
 * Checks that the three scan filter switches on the settings screen write their preferences, that
 * tapping a row flips its switch too, and that a real scan obeys the filters that end up on. All
 * three preferences start at 0; the switch clicks set each to 1, and the row taps turn size and
 * type back to 0, so only the time filter stays on. Two generated mp3 files, of 30 and 61 seconds,
 * are then scanned through the service's bound interface. The test polls the main looper until the
 * UI handler has seen the message it waits for.
 */
package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.scan.IMusicScanService;
import cn.dradaria.music.scan.MusicScanFoundFolder;
import cn.dradaria.music.scan.MusicScanService;

import com.dradaria.widget.NubiaSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by the UI handler on the main looper and read by the polling loop on the same thread
     * after each idle.
     */
    private boolean mScanned;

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

    @Test
    public void eachScanFilterSwitchFlipsItsPreferenceAndTheScanFollows() throws Exception {
        MusicUtils.setIntPref(mApp, "time_filter", 0);
        MusicUtils.setIntPref(mApp, "size_filter", 0);
        MusicUtils.setIntPref(mApp, "type_filter", 0);
        Intent intent = new Intent(mApp, SettingActivity.class).putExtra("settingtype", 1);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ((NubiaSwitch) activity.findViewById(R.id.timer_filter_switch)).performClick();
        ((NubiaSwitch) activity.findViewById(R.id.aduiosize_filter_switch)).performClick();
        ((NubiaSwitch) activity.findViewById(R.id.type_filter_switch)).performClick();
        assertEquals(1, MusicUtils.getIntPref(mApp, "time_filter", 0));
        assertEquals(1, MusicUtils.getIntPref(mApp, "size_filter", 0));
        assertEquals(1, MusicUtils.getIntPref(mApp, "type_filter", 0));

        // a tap on a row flips its switch too
        ListView list = (ListView) activity.findViewById(R.id.msettings_up);
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertFalse(((NubiaSwitch) activity.findViewById(R.id.aduiosize_filter_switch)).isChecked());
        // The default passed is 1, so a missing preference would fail the check instead of passing
        // by default.
        assertEquals(0, MusicUtils.getIntPref(mApp, "size_filter", 1));
        assertEquals(0, MusicUtils.getIntPref(mApp, "type_filter", 1));

        // the scan now skips a song under a minute, and only that one
        File storage = Environment.getExternalStorageDirectory();
        // With only the time filter on, the 30-second file is skipped and the 61-second one is
        // counted.
        Host.makeMp3(new File(storage, "Music/short.mp3"), 30, "Jingle", "Band", "First");
        Host.makeMp3(new File(storage, "Music/long.mp3"), 61, "Anthem", "Band", "First");
        MusicScanService service = new Host(mApp).service(MusicScanService.class);
        // Any message whose what is 4 sets the flag, and |= keeps it set once seen.
        MusicScanService.setUiHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mScanned |= msg.what == 4;
            }
        });
        // The service is bound by calling onBind directly and wrapping the binder in its AIDL
        // interface.
        IMusicScanService scanner = IMusicScanService.Stub.asInterface(service.onBind(new Intent()));
        // An empty path list is set before the scan starts.
        scanner.setScanPathList(new ArrayList<String>());
        scanner.startScan();
        // Polls up to 500 times at 10 ms, stopping as soon as the flag is set.
        for (int i = 0; i < 500 && !mScanned; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(mScanned);
        // The first found folder holds both files, but it counts one song, the 61-second one.
        assertEquals(1, MusicScanFoundFolder.getFoundMusicFolder().get(0).mFolderSongCount);
    }
}
