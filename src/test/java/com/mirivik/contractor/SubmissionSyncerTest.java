/*
 * Drives SubmissionSyncer directly against the in-process server for property P1001 and checks
 * what its SyncListener reports: how many starts, progress values, errors and completions one sync
 * gives, which toast each kind of request failure shows, and that a failure stops the sync. The
 * @Before step clears the Wi-Fi-only pref, signs in and opens P1001's detail screen, so its
 * folders and images are in the local database. Each test then marks rows pending through DbUtils,
 * runs sync() and waits on the listener or on the database. Failures the server cannot produce are
 * fed by reflection straight into the syncer's private ActionCallback.
 */
package com.mirivik.contractor;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.mirivik.contractor.model.FolderModel;
import com.mirivik.contractor.model.ImageModel;
import com.mirivik.contractor.model.PropertyModel;
import com.mirivik.contractor.sync.SubmissionSyncer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mirivik.contractor.SyncTest.db;
import static com.mirivik.contractor.SyncTest.folder;
import static com.mirivik.contractor.SyncTest.openDetail;
import static com.mirivik.contractor.SyncTest.signInWithProperties;
import static com.mirivik.contractor.SyncTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sync's rules: completion counting, the failure toasts and how a failed sync ends. */
public class SubmissionSyncerTest extends AppTestCase {

    /** What PropertySyncAdapter's row listener sees. */
    private static class Listener implements SubmissionSyncer.SyncListener {
        /**
         * Each counter counts calls over a whole sync, repeats included; the retry test expects
         * starts to reach 4.
         */
        int starts, errors, completes;
        List<Integer> progress = new ArrayList<>();
        /**
         * Filled only by a test's onComplete hook, so it holds server state at the moment of
         * completion rather than after waitFor returns.
         */
        List<List<String>> serverImagesAtComplete = new ArrayList<>();
        /**
         * Does nothing by default, so only a test that sets it records anything at completion.
         */
        Runnable onComplete = () -> { };

        public void onSyncStart() { starts++; }
        public void onProgress(int value) { progress.add(value); }
        public void onError() { errors++; }
        public void onComplete() {
            completes++;
            onComplete.run();
        }
    }

    @Before
    public void propertyWithRows() throws Exception {
        prefs().edit().putBoolean("only_wifi", false).commit();
        signInWithProperties(this);
        // openDetail returns only after the screen has stored P1001's folders and images, so the
        // folder(...) and image(...) lookups in the tests find rows.
        openDetail(this, "P1001");
    }

    /** Issue 8: one folder and two images pending give one onComplete, after all three requests. */
    @Test
    public void completesOnceAfterEveryRequest() throws Exception {
        // FolderSettingActivity.deleteFolder on the 2000 folder (its image rows go), EditActivity.deleteImage on D1001
        FolderModel removed = folder("P1001", "2000");
        // The folder is flagged deleted and updated, and only those two columns are written, which
        // makes it a pending folder removal.
        removed.setDeleted(true);
        removed.setUpdated(true);
        db().update(removed, "is_deleted", "is_updated");
        // Deleting this image row outright means the 2000 folder's removal is the only request
        // left for that folder.
        db().deleteById(ImageModel.class, image("D1002").getImageId());
        ImageModel d1001 = image("D1001");
        d1001.setDeleted(true);
        d1001.setUpdated(true);
        db().update(d1001, "is_deleted", "is_updated");
        ImageModel photo = takePhoto(folder("P1001", "1000"), "IMG_20260302_080000.jpg");

        Listener listener = new Listener();
        // Takes the server's live list of images when onComplete fires, so the assertion proves
        // completion came after every request reached the server.
        listener.onComplete = () -> listener.serverImagesAtComplete.add(server.imageIds("P1001"));
        sync(listener);
        waitFor(() -> reload(photo).getDone());

        // Exactly one completion, not at least one, for three separate requests: removefolder,
        // removeimage and the upload.
        assertEquals(1, listener.completes);
        // With three requests, integer percentages after each one give 100*1/3 = 33, 100*2/3 = 66
        // and 100.
        assertEquals(Arrays.asList(33, 66, 100), listener.progress);
        // The server starts with two images for P1001; the folder removal drops the one in the
        // 2000 folder and D1001's removal drops the other, leaving only the uploaded photo's
        // DocumentId.
        assertEquals(Arrays.asList(reload(photo).getDocumentId()), listener.serverImagesAtComplete.get(0));
        // After success the local deleted rows are gone, not just left flagged.
        assertNull(db().findById(FolderModel.class, removed.getFolderId()));
        assertNull(db().findById(ImageModel.class, d1001.getImageId()));
    }

    @Test
    public void failureToastsByCode() throws Exception {
        // A single pending folder comment, so each sync below sends one folder update, and that
        // update's failure gives the toast.
        SyncTest.editFolderComment(folder("P1001", "1000"), "Grout redone");
        String host = prefs().getString("host", "");

        // Keeps the host's last path segment (the portal prefix) but moves it to port 1 of the
        // loopback, where nothing listens, so the connection is refused and the toast carries the
        // exception's toString.
        prefs().edit().putString("host", "http://127.0.0.1:1" + host.substring(host.lastIndexOf('/'))).commit();
        assertTrue(failedSync().startsWith("java.net.ConnectException"));
        // Restores the real host but stores a token the server never issued, so every authorized
        // call gets 401.
        prefs().edit().putString("host", host).putString("user_access_token", "Bearer expired").commit();
        assertEquals(app.getString(R.string.user_not_authorized), failedSync());
        // A 401 toasts user_not_authorized but leaves user_has_logined true.
        assertTrue(prefs().getBoolean("user_has_logined", false));
        // signIn stores a valid token first, so the next failure can only come from the version
        // check.
        signIn();
        // Every request whose version header is below 99 now gets 405, which this sync toasts as
        // the bare text failure.
        server.setMinimumVersion("99");
        assertEquals("failure", failedSync());

        // the same callback, for failures the stand-in server cannot give
        SubmissionSyncer syncer = new SubmissionSyncer(app);
        // Given a listener but no model: the callback is run by hand below, not through startSync.
        syncer.setListener(new Listener());
        // An HttpException with no status and an empty message gives service_wrong.
        assertEquals(app.getString(R.string.service_wrong), fail(syncer, new HttpException(new Exception()), ""));
        assertEquals(app.getString(R.string.no_network), fail(syncer, new UnknownHostException("portal.example")));
        assertEquals(app.getString(R.string.request_timeout_with_try), fail(syncer, new SocketTimeoutException("timeout")));
        // A missing file toasts fixed text, not the path from the exception.
        assertEquals("No such file", fail(syncer, new FileNotFoundException("/sdcard/DCIM/x.jpg")));
        // A 408 status gives the same toast as a SocketTimeoutException.
        assertEquals(app.getString(R.string.request_timeout_with_try), fail(syncer, new HttpException(408, "Request Timeout"), "Request Timeout"));
        // A 400 gives common_request_failed, while the 500 below gives service_not_available.
        assertEquals(app.getString(R.string.common_request_failed), fail(syncer, new HttpException(400, "Bad Request"), "Bad Request"));
        assertEquals(app.getString(R.string.service_not_available), fail(syncer, new HttpException(500, "Server Error"), "Server Error"));
    }

    /** A failed action cancels the requests queued behind it; Sync All again after signing in finishes them. */
    @Test
    public void actionFailureCancelsTheRest() throws Exception {
        // Two pending actions, a folder comment and D1001's comment, so a failure of the first can
        // cancel the second.
        SyncTest.editFolderComment(folder("P1001", "1000"), "Grout redone");
        ImageModel d1001 = image("D1001");
        d1001.setComment("Counter replaced");
        d1001.setUpdated(true);
        db().update(d1001, "comment", "is_updated");
        // A token the server never issued, so the first action fails with 401.
        prefs().edit().putString("user_access_token", "Bearer expired").commit();
        Listener first = sync(new Listener());
        waitFor(() -> first.errors > 0);

        // A fresh token, then a second sync on a new listener; the first listener is checked after
        // the second sync completes.
        signIn();
        Listener again = sync(new Listener());
        waitFor(() -> again.completes == 1);
        // The first sync started once, failed once and never completed.
        assertEquals(1, first.starts);
        assertEquals(1, first.errors);
        assertEquals(0, first.completes);
        // D1001's update went through on the second sync, so its is_updated flag is cleared.
        assertFalse(reload(d1001).getUpdated());
    }

    /** A failing upload is sent again at most three times, then the sync ends with a toast. */
    @Test
    public void uploadRetriesThreeTimesThenGivesUp() throws Exception {
        ImageModel photo = takePhoto(folder("P1001", "1000"), "IMG_20260302_090000.jpg");
        // Every upload attempt gets 401 from here on.
        prefs().edit().putString("user_access_token", "Bearer expired").commit();
        Listener listener = sync(new Listener());
        waitFor(() -> listener.errors == 1);

        // Four starts means the first attempt plus three retries, each reporting onSyncStart,
        // while onError fires only once, after the last.
        assertEquals(4, listener.starts);
        assertEquals("Photo upload failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, listener.completes);
        // The photo stays pending and not done, and the server still holds only its two seeded
        // images.
        assertTrue(reload(photo).getUpdated());
        assertFalse(reload(photo).getDone());
        assertEquals(2, server.imageIds("P1001").size());
    }

    // ---- helpers ----

    /** Starts a sync of P1001 as the row's Sync All does; loaded makes the syncer read the pending rows. */
    private <T extends Listener> T sync(T listener) throws Exception {
        PropertyModel property = db().findById(PropertyModel.class, "P1001");
        // Set only on this in-memory object; nothing is written back to the database.
        property.setLoaded(true);
        SubmissionSyncer syncer = new SubmissionSyncer(app);
        syncer.setModel(property);
        syncer.setListener(listener);
        // startSync returns before the requests finish, so callers wait on the returned listener.
        syncer.startSync();
        return listener;
    }

    /** The toast of a sync that fails. */
    private String failedSync() throws Exception {
        // Cleared so the toast read at the end can only come from this sync.
        ShadowToast.reset();
        Listener listener = sync(new Listener());
        waitFor(() -> listener.errors == 1);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String fail(SubmissionSyncer syncer, Exception cause) throws Exception {
        // Wraps the cause and passes cause.toString() as the message, e.g. the class name, ": "
        // and the host for UnknownHostException.
        return fail(syncer, new HttpException(cause), cause.toString());
    }

    /** Runs the failure of a folder update's callback as the request gives it; returns the toast. */
    @SuppressWarnings("unchecked")
    private static String fail(SubmissionSyncer syncer, HttpException error, String msg) throws Exception {
        // ActionCallback is private, so it is reached by name; its constructor takes the enclosing
        // SubmissionSyncer then three ints, here 0, 0 and 1. Renaming the class or changing that
        // signature breaks these tests at run time, not at compile time.
        Constructor<?> constructor = Class.forName(SubmissionSyncer.class.getName() + "$ActionCallback")
                .getDeclaredConstructor(SubmissionSyncer.class, int.class, int.class, int.class);
        constructor.setAccessible(true);
        ((RequestCallBack<String>) constructor.newInstance(syncer, 0, 0, 1)).onFailure(error, msg);
        return ShadowToast.getTextOfLatestToast();
    }

    private static ImageModel image(String documentId) throws Exception {
        // The first row with that documentId, or null if none.
        return db().findFirst(Selector.from(ImageModel.class).where("documentId", "=", documentId));
    }

    private static ImageModel reload(ImageModel image) {
        try {
            // Rereads the row by id, so assertions see what the syncer wrote rather than the
            // test's stale copy; the checked exception becomes an AssertionError so this can be
            // called inside waitFor lambdas.
            return db().findById(ImageModel.class, image.getImageId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
