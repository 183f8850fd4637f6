/*
 * Tests notifying the PPM that a job is done from two entry points: the detail screen's notify
 * button and the notify button on the property's row in the sync list. Both paths end in the same
 * confirm dialog and success toast, after which the server's notify log must hold exactly P1002.
 */
package com.mirivik.contractor;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.mirivik.contractor.SyncTest.openDetail;
import static com.mirivik.contractor.SyncTest.row;
import static com.mirivik.contractor.SyncTest.syncTab;
import static com.mirivik.contractor.SyncTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Notify the PPM that the job is done, from the detail screen and from the sync list. */
public class NotifyTest extends AppTestCase {

    @Before
    public void doneProperty() throws Exception {
        // Signs in with SyncTest's property set, which supplies P1002 for both tests.
        SyncTest.signInWithProperties(this);
    }

    @Test
    public void notifiesFromDetail() throws Exception {
        PropertyDetailActivity detail = openDetail(this, "P1002");
        View button = detail.findViewById(R.id.btn_notify);
        assertTrue(button.isEnabled());
        button.performClick();
        confirm();
        // Comparing with a one-element list also proves the notify request was sent once.
        assertEquals(Arrays.asList("P1002"), server.notifyLog());
    }

    @Test
    public void notifiesFromSyncList() throws Exception {
        openDetail(this, "P1002");
        ListView list = syncTab(this);
        View button = row(list, "P1002").findViewById(R.id.btn_notify);
        // The row's notify button must be visible, not only present, before it is tapped.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        confirm();
        assertEquals(Arrays.asList("P1002"), server.notifyLog());
    }

    /** Notify in the "Job done notify PPM" dialog, then the success toast. */
    private void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Job done notify PPM", text(dialog.getWindow().getDecorView(), R.id.cus_dialog_layout_tv_message));
        dialog.findViewById(R.id.cus_dialog_layout_btn_yes).performClick();
        // The notify request completes asynchronously, so this polls until the success text is the
        // latest toast instead of reading it at once.
        waitFor(() -> app.getString(R.string.notify_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
