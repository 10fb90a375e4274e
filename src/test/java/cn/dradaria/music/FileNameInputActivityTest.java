/*
 * Checks under Robolectric that the file-name dialog refuses a name containing "/" with a toast
 * and stays open, then accepts a name with surrounding spaces, returning it trimmed with RESULT_OK
 * and finishing.
 */
package cn.dradaria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.dradaria.music.preset.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileNameInputActivityTest {

    @Test
    public void anInvalidNameIsRefusedAndAValidOneReturned() {
        // The "path" extra names a folder the dialog is asked to create a file in; the test reads
        // no file from it.
        Intent intent = new Intent().putExtra("path", "/storage/usbotg/Music");
        Activity activity = Robolectric.buildActivity(FileNameInputActivity.class, intent).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.nubia_dialog_activity_content);

        name.setText("a/b");
        activity.findViewById(R.id.nubia_dialog_activity_ok).performClick();
        // Idles the main looper before the toast is read, so anything the click posted has run.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.wrongfilenamemessage), ShadowToast.getTextOfLatestToast());

        // The spaces around the name are dropped in the result extra, so " Road trip " comes back
        // as "Road trip".
        name.setText(" Road trip ");
        activity.findViewById(R.id.nubia_dialog_activity_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Road trip", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }
}
