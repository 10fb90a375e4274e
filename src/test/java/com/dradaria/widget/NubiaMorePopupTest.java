/*
 * Shows a NubiaMorePopup with three rows, anchored to a button in a bare Activity, and clicks the
 * middle row. It checks that the listener receives index 1 and that the popup's list has left the
 * window, meaning the popup closed. The main looper is idled after the anchor is set, after show
 * and after the click, so posted work runs before each check.
 */
package com.dradaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NubiaMorePopupTest {

    /** The more menus map the reported index to their actions, so it must be the row's. */
    @Test
    public void clickOnRowReportsItsIndexAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        ShadowLooper.idleMainLooper();
        // -1 marks no click, since 0 would be a valid row index.
        final int[] clicked = {-1};
        NubiaMorePopup popup = new NubiaMorePopup(activity);
        popup.setItems(new String[] {"Timer", "Add to playlist", "Delete"},
                new NubiaMorePopup.OnClickListener() {
                    @Override
                    public void onClick(int position) {
                        clicked[0] = position;
                    }
                });
        popup.setAnchorView(anchor);
        popup.show(activity);
        ShadowLooper.idleMainLooper();

        ListView list = popup.getListView();
        assertTrue(list.isAttachedToWindow());
        assertEquals("Add to playlist", ((TextView) list.getChildAt(1)).getText().toString());
        // Hands the item listener the row's view, position and id as a real tap would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();

        assertEquals(1, clicked[0]);
        assertFalse(list.isAttachedToWindow());
    }
}
