/*
 * Checks under Robolectric that the about screen shows version 1.0 and, once UpdateServer answers
 * its update check, shows the update panel with the newer release and its notes.
 */
package cn.dradaria.music;

import static cn.dradaria.music.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    @Test
    public void showsTheVersionAndOffersTheNewerRelease() throws Exception {
        // Set before the activity is built, so the update check it starts goes to UpdateServer.
        System.setProperty("music.upgrade.server", UpdateServer.start());
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("Version:  1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());

        View update = activity.findViewById(R.id.update);
        // The panel turns visible only after the answer is posted back to the main thread; waitFor
        // idles the main looper until then.
        waitFor(() -> update.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.update_message)).getText().toString()
                .contains("1.1\nFaster library scan"));
    }
}
