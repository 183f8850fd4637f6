/*
 * Drives the album picker end to end: writes three small green images into two storage folders
 * with set modification times, starts AlbumActivity with a selection limit of 100, then switches
 * to one folder, picks both of its photos and checks the returned paths. Cells and folder rows
 * appear some time after each action, so each step waits with AppTestCase.waitFor rather than
 * asserting at once.
 */
package com.mirivik.contractor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.lib.album.AlbumActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album picker lists the device's photos by folder and returns the picked paths. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest extends AppTestCase {

    @Test
    public void picksTwoPhotosFromACameraFolder() throws Exception {
        // Granted before the activity starts, since it reads photos from external storage.
        grantAllPermissions();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File screenshots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        // Times of 1000, 3000 and 2000 s order the files newer, screenshot, older, which sets both
        // the grid order and which folder is listed first.
        File older = photo(camera, "IMG_20260301_090000.jpg", 1000);
        File newer = photo(camera, "IMG_20260302_090000.jpg", 3000);
        photo(screenshots, "Screenshot_20260301.png", 2000);

        // As ChooseImageTypeActivity.openAlbum starts it.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("extra_image_select_count", 100)).setup().get();
        RecyclerView grid = album.findViewById(R.id.album_layout_rv_grid);
        TextView title = album.findViewById(R.id.album_layout_tv_title);
        TextView confirm = album.findViewById(R.id.album_layout_btn_confirm);
        // All three photos from both folders appear under the starting "all photos" view.
        waitFor(() -> grid.getChildCount() == 3);
        // Each cell's grey placeholder gives way to its decoded green photo.
        for (int i = 0; i < 3; i++) {
            ImageView cell = grid.getChildAt(i).findViewById(R.id.album_grid_item_layout_iv_image);
            waitFor(() -> cell.getDrawable() instanceof BitmapDrawable
                    && Color.red(((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(8, 8)) < 50);
        }
        assertEquals(album.getString(R.string.album_all_photos), title.getText().toString());
        // No photo is picked yet, so confirm is disabled.
        assertFalse(confirm.isEnabled());

        // The folder chooser lists all photos, then each folder with its count, newest first.
        title.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView folders = popup.getContentView().findViewById(R.id.album_dir_layout_rv_list);
        // Three rows: the all-photos entry at index 0 and one per folder.
        waitFor(() -> folders.getChildCount() == 3);
        assertEquals(List.of("Camera", "2 pictures"), texts(folders.getChildAt(1)));
        assertEquals(List.of("Screenshots", "1 picture"), texts(folders.getChildAt(2)));
        folders.getChildAt(1).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Camera", title.getText().toString());
        // Only Camera's two photos remain after the switch.
        waitFor(() -> grid.getChildCount() == 2);

        for (int i = 0; i < 2; i++) {
            grid.getChildAt(i).findViewById(R.id.album_grid_item_layout_rb_select).performClick();
        }
        // The counter reads the number picked over the limit passed in the extra.
        assertEquals("Done(2/100)", confirm.getText().toString());
        confirm.performClick();

        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // Newest first, which is also the order in which the cells were picked.
        assertEquals(List.of(newer.getPath(), older.getPath()),
                shadowOf(album).getResultIntent().getStringArrayListExtra(AlbumActivity.EXTRA_SELECTED_IMAGES));
    }

    /** A photo as the device holds it, last modified at the given second. */
    private static File photo(File dir, String name, long seconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A 16x16 image keeps pixel (8, 8), read by the grid check, inside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // setLastModified takes milliseconds and returns false when it fails, so the assert stops
        // a test whose ordering would not hold.
        assertTrue(file.setLastModified(seconds * 1000));
        return file;
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<>();
        // Reads a folder row's name and then its count, the pair the folder assertions compare.
        for (int id : new int[]{R.id.album_dir_item_layout_tv_name, R.id.album_dir_item_layout_tv_count}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
