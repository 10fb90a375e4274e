/*
 * Drives the USB-storage folder picker from start to end, then passes its result to the paste
 * helper and checks that a song really lands in the folder the user created. The test mounts
 * external storage, writes an mp3 there, creates a Music folder under the OTG path and registers
 * disk stats for it. It then moves through the picker list by clicking rows once waitFor sees the
 * expected name. The name dialog is built from the intent the picker started, and its result is
 * passed back with receiveResult. The tear-down removes the OTG tree deepest first.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.fusion.OperationHelper;
import cn.dradaria.music.preset.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTGPathSelectActivtiyTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The OTG storage root that MusicUtils reports. The test builds its whole tree under it, and
     * unplug removes that tree again.
     */
    private final File mOtg = new File(MusicUtils.getOtgStoragePath());
    /**
     * Set from the handler's handleMessage on the main looper and polled by waitFor. The |= means
     * it only ever goes from false to true.
     */
    private boolean mCopied;

    @After
    public void unplug() throws Exception {
        // Deletes the song, then Road trip, then Music, then the root. File.delete removes a
        // directory only when it is empty, so the order matters. Failed deletes are ignored, so a
        // test that stopped early raises nothing here.
        for (File f : new File[] { new File(mOtg, "Music/Road trip/a.mp3"), new File(mOtg, "Music/Road trip"),
                new File(mOtg, "Music"), mOtg }) {
            f.delete();
        }
    }

    /**
     * Waits until the list's first row shows the given file name and only then clicks it. Clicking
     * earlier could open whatever folder was listed before. Only position 0 is checked, so the
     * wanted entry must be the first row.
     */
    private static void open(ListView list, String name) throws InterruptedException {
        waitFor(() -> list.getChildCount() > 0 && name.equals(((TextView) list.getChildAt(0)
                .findViewById(R.id.file_name)).getText().toString()));
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    @Test
    public void songsAreCopiedIntoANewFolderChosenOnUsbStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File song = Host.makeMp3(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"), 61, "Anthem", "Band", "First");
        new File(mOtg, "Music").mkdirs();
        // Gives the OTG path 1000 blocks, all free and all available, so a StatFs query on it
        // reports space rather than nothing.
        ShadowStatFs.registerStats(mOtg, 1000, 1000, 1000);
        OTGPathSelectActivtiy activity = Robolectric.buildActivity(OTGPathSelectActivtiy.class).setup().get();
        ListView list = activity.getListView();
        open(list, "Music");
        // The new Music folder is empty, so the list drops to zero rows once it is open. Waiting
        // for that keeps the next open call from matching a stale row.
        waitFor(() -> list.getCount() == 0);

        // a new folder, named in the name dialog
        activity.findViewById(R.id.new_folder).performClick();
        // The new-folder button starts the name dialog for a result. Its path extra must be the
        // folder now shown, which is Music on the OTG root.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new File(mOtg, "Music").getPath(), ask.intent.getStringExtra("path"));
        FileNameInputActivity dialog = Robolectric.buildActivity(FileNameInputActivity.class, ask.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.nubia_dialog_activity_content)).setText("Road trip");
        dialog.findViewById(R.id.nubia_dialog_activity_ok).performClick();
        // The dialog's result intent goes back to the picker by hand. After that, the new folder
        // is expected as the first row.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        open(list, "Road trip");
        LinearLayout crumbs = (LinearLayout) activity.findViewById(R.id.file_path_container);
        List<String> path = new ArrayList<String>();
        // Each breadcrumb child is a TextView. Read in order, they give the path from the storage
        // label down to the current folder.
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            path.add(((TextView) crumbs.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("USB storage", "Music", "Road trip"), path);

        activity.findViewById(R.id.select_ok).performClick();
        // The select button finishes with RESULT_OK and an intent whose storage_path and
        // folder_path extras are passed straight to paste below.
        Intent chosen = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // what the song list does with the result
        new OperationHelper(mApp, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message whose what is 8 sets the flag, which ends the waitFor below.
                mCopied |= msg.what == 8;
            }
        }).paste(chosen.getStringExtra("storage_path"), chosen.getStringExtra("folder_path"),
                new ArrayList<File>(Arrays.asList(song)));
        waitFor(() -> mCopied);
        // Equal lengths show that the file arrived whole in the new folder. A missing target would
        // report length 0.
        assertEquals(song.length(), new File(mOtg, "Music/Road trip/a.mp3").length());
    }
}
