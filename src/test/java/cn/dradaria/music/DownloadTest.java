/*
 * Each test starts from an empty library and a fresh Host, drives MusicDownloadManager directly or
 * through the playlist screen, and polls until the download status that MusicUtils reports, the
 * files in the download folder or the request log of MusicApiServer reach the expected state. The
 * server's switches for slow, missing or chunked listen files are static, so a test that sets one
 * clears it again itself. After each test, background work is left to finish before the library's
 * database is closed, so the next test's inserts and queries start clean.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.download.MusicDownloadManager;
import cn.dradaria.music.adapter.fusion.CommonDownloadListener;
import cn.dradaria.music.adapter.util.BasicMusicEntry;
import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.db.DataSQLiteHelper;
import cn.dradaria.music.picker.MediaProvider;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.server.MusicApiServer;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Song downloads from the replacement API: a row's download button, the file, its tags and the history
 * tab; pause and resume; delete; a failed HTTP status; a listen file sent with no length; a song asked
 * for twice.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CommonDownloadListener mListener;

    @Before
    public void setUp() throws Exception {
        // freshStart comes before the Host, whose constructor creates the app's services, so they
        // see the API host already set.
        Host.freshStart(mApp);
        new Host(mApp);
        // Registered under "media" so that the inserts made by scan() land in a provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // One listener serves every download in the test and also receives the scan results that
        // scan() reports.
        mListener = new CommonDownloadListener(mApp);
    }

    @After
    public void closeLibrary() throws Exception {
        // Waits until no worker thread runs app code, so none is still using the database when the
        // helper is closed below.
        Host.settle();
        // The library's helper is a static singleton: closed, the next test opens its own database.
        DataSQLiteHelper.getInstance(mApp).close();
        // sService is static, so clearing it keeps this test's value from reaching the next one.
        MusicUtils.sService = null;
    }

    private int status(long songId) {
        return MusicUtils.getSongDownloadStatus(mApp, songId);
    }

    /** Does the device's scanner's part: puts the file in the media store and reports its uri. */
    private void scan(String path) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", new Mp3File(path).getId3v2Tag().getTitle());
        values.put("_size", new File(path).length());
        // The title is read back from the file's own ID3v2 tag, and the size is the file's length
        // on disk.
        Uri uri = mApp.getContentResolver().insert(Uri.parse("content://media/external/audio/media"), values);
        // Hands the listener the path and the new row's uri, which is the call it gets once a real
        // scan of the file finishes.
        mListener.onScanCompleted(path, uri);
    }

    private ListView historyList() {
        Intent intent = new Intent(mApp, DownloadManagerActivity.class).putExtra("frommycategory", true);
        DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup().get();
        // Picks the history fragment by type from those attached; the list comes back null if that
        // fragment is absent.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DownloadHistoryFragment) {
                return ((DownloadHistoryFragment) fragment).getListView();
            }
        }
        return null;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through getView with no view to reuse, so titles are read even for
            // rows never laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.tone_name)).getText().toString());
        }
        return titles;
    }

    @Test
    public void songsDownloadedFromTheirRowsAreTaggedScannedAndInTheHistoryTab() throws Exception {
        Intent intent = new Intent(mApp, OnlinePlayListDetailActivity.class)
                .putExtra("playlistnetid", 203L).putExtra("playlisttitle", "First Light").putExtra("playlisttype", 2);
        ListView songs = Robolectric.buildActivity(OnlinePlayListDetailActivity.class, intent).setup().get()
                .getListView();
        // Counts only song rows, leaving out the list's header and footer views; the test expects
        // two songs for this playlist.
        waitFor(() -> songs.getCount() - songs.getHeaderViewsCount() - songs.getFooterViewsCount() == 2);
        // Lays the list out so that its rows exist as children for getChildAt below.
        LibraryScreensTest.layout(songs);
        for (int row = 0; row < 2; row++) {
            // the user taps the row's download button and, not on Wi-Fi, agrees to use mobile data
            View download = songs.getChildAt(songs.getHeaderViewsCount() + row).findViewById(R.id.downloadsong);
            assertTrue(download.isShown());
            download.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        }
        // Each entry is title, artist and album, the order the tag is compared in;
        // getDownLoadMusicPath takes artist, album, title, hence indexes 1, 2, 0.
        for (List<String> song : Arrays.asList(Arrays.asList("Morning Ferry", "Lin Qiao", "River Town"),
                Arrays.asList("Morning Star", "The Quiet Hours", "After Dark"))) {
            waitFor(() -> MusicUtils.getDownLoadMusicPath(mApp, song.get(1), song.get(2), song.get(0)) != null);
            String path = MusicUtils.getDownLoadMusicPath(mApp, song.get(1), song.get(2), song.get(0));
            // Robolectric's scanner connection records every path the app asks to scan, so this
            // waits until the app hands the finished file over.
            waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(path));
            ID3v2 tag = new Mp3File(path).getId3v2Tag();
            assertEquals(song, Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum()));

            scan(path);
            // After scan() the app's audios table must hold a row for that path carrying the tag's
            // title.
            try (Cursor c = mApp.getContentResolver().query(Uri.parse("content://nubia.music.preset/audios"),
                    new String[] { "title" }, "data = ?", new String[] { path }, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(song.get(0), c.getString(0));
            }
        }
        ListView list = historyList();
        // containsAll, so any other rows in the history do not affect the check.
        waitFor(() -> titles(list).containsAll(Arrays.asList("Morning Ferry", "Morning Star")));
    }

    @Test
    public void pausedDownloadResumesFromWhereItStopped() throws Exception {
        // Slow transfers keep the download running long enough for the pause to interrupt it.
        MusicApiServer.slowListens(true);
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mApp);
        manager.startDownload(new BasicMusicEntry(1002, "128", mListener));
        File dir = new File(MusicUtils.getStringPref(mApp, "download_path", null));
        // The download folder holds one growing file; waiting until it has bytes ensures the pause
        // comes mid-transfer.
        waitFor(() -> dir.list().length == 1 && dir.listFiles()[0].length() > 0);
        File temp = dir.listFiles()[0];
        manager.pauseDownload(1002, "128", false);
        waitFor(() -> status(1002) == 193);
        long stopped;
        // Bytes may still be written after the status changes, so the length is sampled until it
        // holds still across 200 ms; that final length is where the resume must start.
        do {
            stopped = temp.length();
            Thread.sleep(200);
        } while (temp.length() != stopped);
        // Transfers are made fast again so the resumed part finishes quickly.
        MusicApiServer.slowListens(false);

        manager.resumeDownload(1002, "128", false);
        waitFor(() -> status(1002) == 200);
        List<String> listens = MusicApiServer.listens();
        // The last request logged must be a range from the stopped length, e.g. 40000 bytes gives
        // "/listen/1002.mp3 bytes=40000-".
        assertEquals("/listen/1002.mp3 bytes=" + stopped + "-", listens.get(listens.size() - 1));
        String path = MusicUtils.getDownLoadMusicPath(mApp, "Lin Qiao", "River Town", "Willow Rain");
        // A length of 10 seconds, within one, shows the two parts joined into a whole file rather
        // than just the second part.
        assertEquals(10, new Mp3File(path).getLengthInSeconds(), 1);
    }

    @Test
    public void deletedDownloadLosesItsRowAndItsFile() throws Exception {
        MusicApiServer.slowListens(true);
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mApp);
        manager.startDownload(new BasicMusicEntry(1003, "128", mListener));
        File dir = new File(MusicUtils.getStringPref(mApp, "download_path", null));
        // Status 192 together with one file in the folder means the delete hits a transfer that
        // has already started.
        waitFor(() -> status(1003) == 192 && dir.list().length == 1);
        manager.deleteDownload(1003, "128", false);
        MusicApiServer.slowListens(false);
        // -1 is what the status lookup gives once the song's download row is gone; the partial
        // file must be gone too.
        waitFor(() -> status(1003) == -1 && dir.list().length == 0);
    }

    @Test
    public void failedHttpStatusMarksTheDownloadFailedAndTheQueueGoesOn() throws Exception {
        MusicApiServer.missingListen("/listen/1005.mp3");
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mApp);
        manager.startDownload(new BasicMusicEntry(1005, "128", mListener));
        waitFor(() -> status(1005) == 404);
        // Cleared before the second song, so the next request is served normally and shows the
        // queue was not stuck behind the failure.
        MusicApiServer.missingListen(null);
        manager.startDownload(new BasicMusicEntry(1006, "128", mListener));
        waitFor(() -> status(1006) == 200);
    }

    @Test
    public void listenFileWithoutContentLengthFailsAndTheQueueGoesOn() throws Exception {
        // chunked transfer: the server names no length
        MusicApiServer.chunkedListen("/listen/1009.mp3");
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mApp);
        manager.startDownload(new BasicMusicEntry(1009, "128", mListener));
        waitFor(() -> status(1009) != -1); // queued, it holds the one download slot
        // Started while 1009 still holds the slot, so it waits in the queue until 1009 fails with
        // 495.
        manager.startDownload(new BasicMusicEntry(1001, "128", mListener));
        waitFor(() -> status(1009) == 495);
        MusicApiServer.chunkedListen(null);
        // The queued song still finishes and its file exists, so the failure freed the slot.
        waitFor(() -> status(1001) == 200);
        assertTrue(new File(MusicUtils.getDownLoadMusicPath(mApp, "Lin Qiao", "River Town", "Morning Ferry")).exists());
    }

    @Test
    public void downloadedSongIsNotQueuedTwice() throws Exception {
        // The request log outlives each test, so the count is taken relative to what it already
        // holds.
        int listens = Collections.frequency(MusicApiServer.listens(), "/listen/1007.mp3"); // as other tests left them
        MusicDownloadManager manager = MusicDownloadManager.getInstance(mApp);
        manager.startDownload(new BasicMusicEntry(1007, "128", mListener));
        waitFor(() -> status(1007) == 200);
        // The second start must raise the toast without sending a request: exactly one more listen
        // and the status still 200.
        manager.startDownload(new BasicMusicEntry(1007, "128", mListener));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("Already downloaded"));
        assertEquals(listens + 1, Collections.frequency(MusicApiServer.listens(), "/listen/1007.mp3"));
        assertEquals(200, status(1007));
    }
}
