/*
 * Tests the image preview screen started from the detail screen's folder list or from the edit
 * screen. It covers the position counter, whether the action bar shows, and the thumb and delete
 * actions, which write to the image rows and then finish with RESULT_OK. openPreview is shared
 * with MoveToTest, and the EditTest helpers supply the property, photos and row lookups.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.model.ImageModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.mirivik.contractor.EditTest.addPhoto;
import static com.mirivik.contractor.EditTest.image;
import static com.mirivik.contractor.EditTest.imageAt;
import static com.mirivik.contractor.EditTest.imageRow;
import static com.mirivik.contractor.EditTest.openEdit;
import static com.mirivik.contractor.EditTest.openProperty;
import static com.mirivik.contractor.EditTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewTest extends AppTestCase {

    @Test
    public void pagesWithCounterAndShowsActionsOnlyWhenEditable() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // After the added photo the first Pre Make Ready folder holds two images, so the counter
        // reads index + 1 over 2.
        addPhoto(detail, "Pre Make Ready");

        PreviewActivity preview = openPreview(detail, "Pre Make Ready", 1);
        TextView counter = preview.findViewById(R.id.tv_detail);
        assertEquals("2/2", counter.getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rl_main_items).getVisibility());
        ((ViewPager) preview.findViewById(R.id.preview_layout_viewpager)).setCurrentItem(0);
        assertEquals("1/2", counter.getText().toString());

        EditActivity edit = openEdit(detail, "Pre Make Ready");
        // Tapping an edit row's image starts a view-only preview: it still counts 2/2, but the
        // action bar is gone.
        row(edit, 1).findViewById(R.id.iv_property_house).performClick();
        Intent viewOnly = shadowOf(edit).getNextStartedActivity();
        PreviewActivity viewer = Robolectric.buildActivity(PreviewActivity.class, viewOnly).setup().get();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_detail)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.rl_main_items).getVisibility());
    }

    @Test
    public void thumbUpAndDownMarkTheShownImage() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        // Each case pairs a group with the image at index 0 of its first folder: thumb up goes to
        // D1001 in Pre Make Ready, thumb down to D1002 in Post Make Ready.
        String[][] cases = {{"Pre Make Ready", "D1001"}, {"Post Make Ready", "D1002"}};
        int[] buttons = {R.id.ll_up, R.id.ll_down};
        for (int i = 0; i < 2; i++) {
            PreviewActivity preview = openPreview(detail, cases[i][0], 0);
            preview.findViewById(R.id.rbp_item_thumb).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(buttons[i]).performClick();

            assertFalse(popup.isShowing());
            assertTrue(preview.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
            ImageModel marked = image(this, cases[i][1]);
            // The stored thumb is i + 1, so up writes 1 and down writes 2, and the row is flagged
            // updated.
            assertEquals(i + 1, marked.getThumb());
            assertTrue(marked.getUpdated());
        }
    }

    @Test
    public void deleteRemovesLocalImageAndFlagsDoneImage() throws Exception {
        PropertyDetailActivity detail = openProperty(this, "P1001");
        File photo = addPhoto(detail, "Pre Make Ready");
        ImageModel first = (ImageModel) EditTest.folderList(detail, "Pre Make Ready").getExpandableListAdapter().getChild(0, 0);
        // Where the new photo sits next to the server image is read from child 0: if child 0 is
        // done, it is the server image and the photo is at 1, else at 0; 1 - photoIndex is then
        // the other image.
        int photoIndex = first.getDone() ? 1 : 0;

        PreviewActivity preview = openPreview(detail, "Pre Make Ready", photoIndex);
        delete(preview);
        // A local photo is removed outright: no row for its path and no file.
        assertNull(imageAt(this, photo));
        assertFalse(photo.exists());

        preview = openPreview(detail, "Pre Make Ready", 1 - photoIndex);
        delete(preview);
        // The done server image keeps its row, flagged deleted and updated.
        DbModel done = imageRow(this, "D1001");
        assertTrue(done.getBoolean("is_deleted"));
        assertTrue(done.getBoolean("is_updated"));
    }

    private void delete(PreviewActivity preview) {
        preview.findViewById(R.id.rbp_item_delete).performClick();
        // Delete asks in a dialog; confirming must close it and finish the preview with RESULT_OK.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cus_delete_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    // ---- setup shared by this job group's tests ----

    /** Taps an image of the property's first folder in a make-ready group and starts the preview. */
    static PreviewActivity openPreview(PropertyDetailActivity detail, String rootName, int index) {
        ExpandableListView folders = EditTest.folderList(detail, rootName);
        // The group is expanded first, since getFlatListPosition resolves a child only under an
        // expanded group.
        folders.expandGroup(0);
        int flat = folders.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, index));
        // The child index doubles as the click's id; the detail screen then starts
        // PreviewActivity, whose intent is taken from its started activities.
        folders.performItemClick(null, flat, index);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }
}
