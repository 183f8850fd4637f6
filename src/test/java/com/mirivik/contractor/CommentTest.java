/*
 * Tests CommentActivity in two roles: editing an image's comment from the preview screen, and
 * loading a thumbnail for an image that has a local file. Both first open the stored property
 * P1001 with EditTest's helpers and read the image rows back by document id. In the first test, a
 * result only reaches the preview when the test hands it over. In the second, the screen is opened
 * directly and the test waits for the local copy to disappear.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.PhotoFileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static com.mirivik.contractor.EditTest.image;
import static com.mirivik.contractor.EditTest.jpeg;
import static com.mirivik.contractor.EditTest.openProperty;
import static com.mirivik.contractor.PreviewTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentTest extends AppTestCase {

    @Test
    public void commentFromPreviewIsSavedOnTheImage() throws Exception {
        // The comment screen is built from the intent the preview's comment button started, so it
        // receives the preview's own extras for D1001.
        PropertyDetailActivity detail = openProperty(this, "P1001");
        PreviewActivity preview = openPreview(detail, "Pre Make Ready", 0);
        preview.findViewById(R.id.rbp_item_comment).performClick();
        Intent request = shadowOf(preview).getNextStartedActivity();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, request).setup().get();

        EditText input = comment.findViewById(R.id.et_comment);
        assertEquals("IMG_20260105_093000.jpg", ((TextView) comment.findViewById(R.id.tv_image_name)).getText().toString());
        assertEquals("Stained counter", input.getText().toString());
        input.setText("Counter replaced ");
        comment.findViewById(R.id.tv_confirm).performClick();
        assertTrue(comment.isFinishing());
        // Robolectric does not pass results between activities, so the comment screen's result
        // code and intent are given to the preview by hand.
        shadowOf(preview).receiveResult(request, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        ImageModel saved = image(this, "D1001");
        // The text is stored exactly as typed, trailing space included, and the image is flagged
        // updated; D1002's comment stays empty.
        assertEquals("Counter replaced ", saved.getComment());
        assertTrue(saved.getUpdated());
        assertEquals("", image(this, "D1002").getComment());
    }

    @Test
    public void loadedThumbnailDropsTheLocalCopy() throws Exception {
        openProperty(this, "P1001");
        File local = jpeg(new File(PhotoFileUtils.getPhotoDir(), "IMG_20260105_093000.jpg"));
        ImageModel model = image(this, "D1001");
        model.setLocalPath(local.getPath());
        // Only image_local_path is written, so the row points at a real file that the comment
        // screen will find.
        DbHelper.getDbUtils(app).update(model, "image_local_path");

        Intent intent = new Intent(app, CommentActivity.class).putExtra("type", 1)
                .putExtra("image", model).putExtra("is_single_selected", true);
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // Once the thumbnail has loaded, the local file is deleted and the row's path is cleared.
        // The drawable must not be the placeholder.
        waitFor(() -> !local.exists());
        ImageView thumbnail = comment.findViewById(R.id.iv_image);
        assertNotEquals(R.mipmap.house_small, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        assertEquals("", image(this, "D1001").getLocalPath());
    }
}
