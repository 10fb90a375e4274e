/*
 * Runs MusicScanService inside the test and checks which folders and songs a scan records. setUp
 * registers the service's binder so that binding through the service's own helper reaches it, and
 * installs a UI handler that marks the scan finished. scan binds, hands over the folder list,
 * starts the scan, waits for the finished message and unbinds, in that order. The checks then read
 * the found-folder list and the library rows through the app's content provider, with the time,
 * size and type filters set through preferences before a scan.
 */
package cn.dradaria.music.scan;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.music.Host;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DatabaseUnit;
import cn.dradaria.music.scan.MusicScanFoundFolder.AudioFolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicScanServiceTest {
    /**
     * The library's song table; librarySongs reads its type 0 rows.
     */
    private static final Uri MUSICINFOS = Uri.parse("content://nubia.music.preset/audios");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The binding helper is called with an activity, so a real one is built here.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private File mStorage;
    private boolean mFinished;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mStorage = Environment.getExternalStorageDirectory();
        MusicScanService service = Robolectric.setupService(MusicScanService.class);
        // Without this, Robolectric's bindService would not connect to the service created above,
        // and scan would wait forever for its binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MusicScanService.class), service.onBind(new Intent()));
        MusicScanService.setUiHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The |= keeps mFinished set once a what of 4 arrives, so later messages don't
                // clear it; only scan resets it, before each start.
                mFinished |= msg.what == 4;
            }
        });
    }

    /**
     * The three filters are stored as int preferences that the scan reads; the tests set them to 0
     * or 1.
     */
    private void setFilters(int time, int size, int type) {
        MusicUtils.setIntPref(mApp, "time_filter", time);
        MusicUtils.setIntPref(mApp, "size_filter", size);
        MusicUtils.setIntPref(mApp, "type_filter", type);
    }

    /** Binds as the home screen does, scans the folders (all storage when none) and waits for the end. */
    private void scan(String... paths) throws Exception {
        // A one-slot array lets the callback hand the binder out of the anonymous class.
        final IMusicScanService[] scanner = new IMusicScanService[1];
        MusicScanService.ServiceToken token = MusicScanService.bindToService(mActivity, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                scanner[0] = IMusicScanService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The connection arrives through the looper, not during bindToService, so the binder is
        // awaited.
        waitFor(() -> scanner[0] != null);
        // Cleared before starting, so a previous scan's finished message can't end this wait.
        mFinished = false;
        // Passing no paths gives an empty list, which scans the whole of storage.
        scanner[0].setScanPathList(new ArrayList<String>(Arrays.asList(paths)));
        scanner[0].startScan();
        waitFor(() -> mFinished);
        // Each scan binds and unbinds again, so repeated scans in one test each get a fresh
        // connection.
        MusicScanService.unbindFromService(token);
    }

    private List<String> foundFolders() {
        List<String> folders = new ArrayList<String>();
        // Each folder is reported as its path relative to storage and its song count, such as
        // "Music:1".
        for (AudioFolder folder : MusicScanFoundFolder.getFoundMusicFolder()) {
            folders.add(folder.mFolderName + ":" + folder.mFolderSongCount);
        }
        return folders;
    }

    private List<String> librarySongs() {
        List<String> titles = new ArrayList<String>();
        // Sorting by title makes the asserted lists independent of scan order.
        try (Cursor c = mApp.getContentResolver().query(MUSICINFOS, new String[] { "title" }, "type = 0", null,
                "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void aScanOfStorageFindsTheFoldersOfItsSongsAndAddsThem() throws Exception {
        // With the default filters only a.mp3 counts in Music, and the Ringtones file is not found
        // at all, giving one song each in Music and Live/Paris.
        Host.makeMp3(new File(mStorage, "Music/a.mp3"), 61, "Anthem", "Band", "First");
        Host.makeMp3(new File(mStorage, "Music/short.mp3"), 1, "Jingle", "Band", "First");
        Host.makeMp3(new File(mStorage, "Live/Paris/b.mp3"), 62, "Ballad", "Singer", "Second");
        Host.makeMp3(new File(mStorage, "Ringtones/r.mp3"), 61, "Ring", "Phone", "Bells");

        scan();

        assertEquals(Arrays.asList("Live/Paris:1", "Music:1"), foundFolders());
        assertEquals(Arrays.asList("Anthem", "Ballad"), librarySongs());
    }

    @Test
    public void sizeAndTimeFiltersSkipShortFiles() throws Exception {
        Host.makeMp3(new File(mStorage, "Songs/tiny.mp3"), 1, "Tiny", "A", "B");
        Host.makeMp3(new File(mStorage, "Songs/half.mp3"), 30, "Half", "A", "B");
        Host.makeMp3(new File(mStorage, "Songs/full.mp3"), 61, "Full", "A", "B");

        // Each scan's result replaces the last: Half, added by the first scan, is gone after the
        // second, and Tiny comes back with every filter at 0.
        setFilters(0, 1, 0);
        scan();
        assertEquals(Arrays.asList("Full", "Half"), librarySongs());

        setFilters(1, 0, 0);
        scan();
        assertEquals(Arrays.asList("Full"), librarySongs());

        setFilters(0, 0, 0);
        scan();
        assertEquals(Arrays.asList("Full", "Half", "Tiny"), librarySongs());
    }

    @Test
    public void aBlacklistedFolderIsSkipped() throws Exception {
        // All filters are off, so only the blacklist row can keep Memo out.
        setFilters(0, 0, 0);
        Host.makeMp3(new File(mStorage, "Music/a.mp3"), 1, "Anthem", "Band", "First");
        Host.makeMp3(new File(mStorage, "Private/Voice/b.mp3"), 1, "Memo", "Me", "Notes");
        ContentValues row = new ContentValues();
        row.put("folder_name", "Private");
        row.put("folder_description", "");
        row.put("folder_path", new File(mStorage, "Private").getPath());
        // With folder_is_whitelist 2, the whole Private tree, including its subfolder Voice, is
        // left out of both lists.
        row.put("folder_is_whitelist", 2);
        mApp.getContentResolver().insert(DatabaseUnit.BLACKWHITE_URI, row);

        scan();

        assertEquals(Arrays.asList("Music:1"), foundFolders());
        assertEquals(Arrays.asList("Anthem"), librarySongs());
    }

    @Test
    public void rescanningAddsNoSecondRow() throws Exception {
        setFilters(0, 0, 0);
        Host.makeMp3(new File(mStorage, "Music/a.mp3"), 1, "Anthem", "Band", "First");

        scan();
        // The second scan finds the same file and must not add a second row for it.
        scan();

        assertEquals(Arrays.asList("Anthem"), librarySongs());
    }

    @Test
    public void aSubfolderUntickedUnderASelectedFolderStaysOutOnRescans() throws Exception {
        setFilters(0, 0, 0);
        Host.makeMp3(new File(mStorage, "Live/a.mp3"), 1, "Anthem", "Band", "First");
        Host.makeMp3(new File(mStorage, "Live/Paris/b.mp3"), 1, "Ballad", "Singer", "Second");
        scan(); // rows for Live, then Live/Paris, both selected
        String paris = new File(mStorage, "Live/Paris").getPath();
        ContentValues off = new ContentValues();
        off.put("folder_is_selected", 0); // as the folder picker writes an unticked folder
        // Only Paris's row is unticked; Live stays selected.
        mApp.getContentResolver().update(DatabaseUnit.BLACKWHITE_URI, off, "folder_path = ?", new String[] { paris });

        scan();
        // Two further scans show the unticked state survives more than one rescan.
        scan();

        List<String> parisRows = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(DatabaseUnit.BLACKWHITE_URI,
                new String[] { "folder_is_selected" }, "folder_path = ?", new String[] { paris }, null)) {
            while (c.moveToNext()) {
                parisRows.add(c.getString(0));
            }
        }
        // Exactly one Paris row remains and it still reads 0, so rescans neither add a row for it
        // nor tick it again.
        assertEquals(Arrays.asList("0"), parisRows);
        // Ballad, in the unticked Paris folder, is dropped from the library, while Anthem in Live
        // stays.
        assertEquals(Arrays.asList("Anthem"), librarySongs());
    }
}
