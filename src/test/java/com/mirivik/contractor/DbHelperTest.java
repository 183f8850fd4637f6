/*
 * Checks the database layer the app's queries rely on. This covers
 * SubmissionSyncer.loadPendingRecords' raw joins, Selector filtering and ordering,
 * save/update/delete round trips, and upgrading an older database file. The first test builds a
 * mixed set of pending rows with SyncTest's helpers. It then checks that only the signed-in user's
 * rows for one property come back, read by column name. The other tests work straight on the
 * DbUtils from DbHelper.getDbUtils, starting from empty tables or a hand-made older file.
 */
package com.mirivik.contractor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.DbHelper;
import com.mirivik.contractor.sync.SubmissionSyncer;

import org.junit.Test;

import java.util.List;

import static com.mirivik.contractor.SyncTest.db;
import static com.mirivik.contractor.SyncTest.editFolderComment;
import static com.mirivik.contractor.SyncTest.folder;
import static com.mirivik.contractor.SyncTest.openDetail;
import static com.mirivik.contractor.SyncTest.signInWithProperties;
import static com.mirivik.contractor.SyncTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the database layer (DbHelper and the DbUtils it makes) that the app's queries rest on. */
public class DbHelperTest extends AppTestCase {

    /** SubmissionSyncer's raw joins over the model tables: this user's and property's pending rows, read by column name. */
    @Test
    public void pendingJoinsReadThisUsersUpdatedRows() throws Exception {
        // Both properties get edited folders, so the filter by property is tested as well as the
        // filter by user.
        signInWithProperties(this);
        openDetail(this, "P1001");
        openDetail(this, "P1002");
        FolderModel folder = folder("P1001", "1000");
        editFolderComment(folder, "Grout redone");
        editFolderComment(folder("P1002", "1000"), "Other property");
        ImageModel photo = takePhoto(folder, "IMG_20260303_100000.jpg");
        // EditActivity.deleteImage on a done image
        ImageModel d1002 = db().findFirst(Selector.from(ImageModel.class).where("documentId", "=", "D1002"));
        d1002.setDeleted(true);
        d1002.setUpdated(true);
        db().update(d1002, "is_deleted", "is_updated");
        // pending rows left by another account on the same device
        FolderModel otherFolder = new FolderModel();
        otherFolder.setMakeReadyId(folder.getMakeReadyId());
        otherFolder.setUpdated(true);
        otherFolder.setUserEmail("someone@example.com");
        db().saveBindingId(otherFolder);
        ImageModel otherImage = new ImageModel();
        otherImage.setFolderId(folder.getFolderId());
        otherImage.setUpdated(true);
        otherImage.setUserEmail("someone@example.com");
        db().saveBindingId(otherImage);

        PropertyModel property = db().findById(PropertyModel.class, "P1001");
        new SubmissionSyncer(app).loadPendingRecords(property);

        // Exactly one folder row: P1002's edit and the other account's folder are excluded.
        assertEquals(1, property.getFolderRows().size());
        DbModel folderRow = property.getFolderRows().get(0);
        assertEquals(folder.getFolderId(), folderRow.getInt("id"));
        assertEquals("P1001", folderRow.getString("propertySubmissionId"));
        assertEquals("1000", folderRow.getString("rootId"));
        assertEquals("1", folderRow.getString("locationId"));
        assertEquals("10", folderRow.getString("roomId"));
        assertEquals("Grout redone", folderRow.getString("comment"));
        assertFalse(folderRow.getBoolean("is_deleted"));
        List<DbModel> images = property.getImageRows();
        assertEquals(2, images.size());
        // The two image rows are told apart by id, so the test does not rely on the order the join
        // returns them in.
        DbModel removed = images.get(0).getInt("id") == d1002.getImageId() ? images.get(0) : images.get(1);
        DbModel added = removed == images.get(0) ? images.get(1) : images.get(0);
        // The deleted row is a done image that still carries its documentId; the new photo is not
        // done and keeps its local path and name.
        assertTrue(removed.getBoolean("is_done"));
        assertTrue(removed.getBoolean("is_deleted"));
        assertEquals("D1002", removed.getString("documentId"));
        assertEquals("2000", removed.getString("rootId"));
        assertEquals(photo.getImageId(), added.getInt("id"));
        assertFalse(added.getBoolean("is_done"));
        assertEquals(photo.getLocalPath(), added.getString("image_local_path"));
        assertEquals("IMG_20260303_100000.jpg", added.getString("image_name"));
        assertEquals(30.26, added.getDouble("latValue"), 0);
        assertEquals(-97.74, added.getDouble("lngValue"), 0);
        assertEquals(0, added.getInt("thumb"));
        assertEquals("2026/03/01 12:00:00", added.getString("createTime"));
    }

    /** Selector as the screens use it: where/and with booleans bound as 0/1, ascending and descending order, count. */
    @Test
    public void selectorFiltersAndOrders() throws Exception {
        DbUtils db = DbHelper.getDbUtils(app);
        // On an empty table findAll returns null rather than an empty list, so callers must check
        // for null; count gives 0.
        assertNull(db.findAll(Selector.from(ImageModel.class)));
        assertEquals(0, db.count(Selector.from(ImageModel.class)));
        for (String name : new String[]{"IMG_2.jpg", "IMG_3.jpg", "IMG_1.jpg"}) {
            ImageModel image = new ImageModel();
            image.setImageName(name);
            image.setFolderId(5);
            image.setUserEmail("a@example.com");
            // IMG_2 is the only one not done; IMG_4, saved next, is the only temp row.
            image.setDone(!name.equals("IMG_2.jpg"));
            db.saveBindingId(image);
        }
        ImageModel temp = new ImageModel();
        temp.setImageName("IMG_4.jpg");
        temp.setFolderId(5);
        temp.setUserEmail("a@example.com");
        temp.setTemp(true);
        db.saveBindingId(temp);

        // Tracing: is_temp = 0 drops IMG_4, and descending order gives IMG_3, IMG_2, IMG_1.
        // findFirst binds false as 0 and sorts ascending, giving IMG_1.
        List<ImageModel> listed = db.findAll(Selector.from(ImageModel.class).where("folderId", "=", 5)
                .and("user_email", "=", "a@example.com").and("is_temp", "=", 0).orderBy("image_name", true));
        assertEquals(3, listed.size());
        assertEquals("IMG_3.jpg", listed.get(0).getImageName());
        assertEquals("IMG_1.jpg", listed.get(2).getImageName());
        ImageModel first = db.findFirst(Selector.from(ImageModel.class).where("is_temp", "=", false).orderBy("image_name"));
        assertEquals("IMG_1.jpg", first.getImageName());
        // Done, non-temp rows in folder 5 are IMG_3 and IMG_1, so the count is 2; binding true
        // matches only IMG_4.
        assertEquals(2, db.count(Selector.from(ImageModel.class).where("folderId", "=", 5)
                .and("is_done", "=", 1).and("is_temp", "=", 0)));
        assertEquals(1, db.count(Selector.from(ImageModel.class).where("is_temp", "=", true)));
    }

    /** save -> query -> update of named columns -> delete; saveBindingId gives each row its new id; a dropped table comes back on save. */
    @Test
    public void saveQueryUpdateDeleteRoundTrip() throws Exception {
        DbUtils db = DbHelper.getDbUtils(app);
        FolderModel kitchen = folderModel("10", "Kitchen"), bath = folderModel("12", "Bathroom");
        // saveBindingId writes the generated id back into the model, and two saves in a row get
        // consecutive ids.
        db.saveBindingId(kitchen);
        db.saveBindingId(bath);
        assertTrue(kitchen.getFolderId() > 0);
        assertEquals(kitchen.getFolderId() + 1, bath.getFolderId());

        FolderModel stored = db.findById(FolderModel.class, bath.getFolderId());
        assertEquals("Bathroom", stored.getRoomName());
        stored.setComment("Tiles cracked");
        stored.setRoomName("not saved");
        // Only the named column is written, so the roomName change made above is not stored.
        db.update(stored, "comment");
        stored = db.findById(FolderModel.class, bath.getFolderId());
        assertEquals("Tiles cracked", stored.getComment());
        assertEquals("Bathroom", stored.getRoomName());

        db.deleteById(FolderModel.class, kitchen.getFolderId());
        assertNull(db.findById(FolderModel.class, kitchen.getFolderId()));
        assertEquals(1, db.findAll(Selector.from(FolderModel.class)).size());

        // After dropTable, findAll returns null as if the table never existed, and the next save
        // creates it again.
        db.dropTable(FolderModel.class);
        assertNull(db.findAll(Selector.from(FolderModel.class)));
        db.saveBindingId(folderModel("11", "Living Room"));
        List<FolderModel> recreated = db.findAll(Selector.from(FolderModel.class));
        assertEquals(1, recreated.size());
        assertEquals("Living Room", recreated.get(0).getRoomName());
    }

    /** A version 2 database gets is_notify and event_id, so property rows save and read again. */
    @Test
    public void upgradeFromVersion2AddsNotifyAndEventId() throws Exception {
        upgradeAddsNotifyAndEventId(2);
    }

    /** So does a version 1 database, upgraded straight to 3. */
    @Test
    public void upgradeFromVersion1AddsNotifyAndEventId() throws Exception {
        upgradeAddsNotifyAndEventId(1);
    }

    private void upgradeAddsNotifyAndEventId(int version) throws Exception {
        // Uses the same file name DbHelper opens, with the older PropertyModel columns only and no
        // is_notify or event_id.
        SQLiteDatabase old = app.openOrCreateDatabase("contractor.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE com_mirivik_contractor_model_PropertyModel (propertySubmissionId TEXT PRIMARY KEY,"
                + " propertyAddress TEXT, inspectionDeadline TEXT, completionDate TEXT, imageUrl TEXT, user_email TEXT, syncedTime TEXT)");
        old.execSQL("INSERT INTO com_mirivik_contractor_model_PropertyModel (propertySubmissionId, user_email, syncedTime)"
                + " VALUES ('P1001', 'contractor@example.com', '12')");
        old.setVersion(version);
        // The file is closed with its version set, so the upgrade sees that version when DbHelper
        // opens it.
        old.close();

        DbUtils db = DbHelper.getDbUtils(app);
        PropertyModel kept = db.findById(PropertyModel.class, "P1001");
        // The existing row keeps its data and reads the new columns as false and 0.
        assertEquals("12", kept.getSyncedTime());
        assertFalse(kept.getNotify());
        assertEquals(0, kept.getEventId());
        PropertyModel added = new PropertyModel();
        added.setPropertySubmissionId("P1002");
        added.setNotify(true);
        added.setEventId(7);
        db.save(added);
        DbModel row = db.findDbModelFirst(new SqlInfo(
                "SELECT is_notify, event_id FROM com_mirivik_contractor_model_PropertyModel WHERE propertySubmissionId = ?", "P1002"));
        assertTrue(row.getBoolean("is_notify"));
        assertEquals(7, row.getInt("event_id"));
    }

    /**
     * Builds an unsaved folder with a fixed make-ready id and user email, so tests only vary the
     * room.
     */
    private static FolderModel folderModel(String roomId, String roomName) {
        FolderModel folder = new FolderModel();
        folder.setRoomId(roomId);
        folder.setRoomName(roomName);
        folder.setMakeReadyId(1);
        folder.setUserEmail("a@example.com");
        return folder;
    }
}
