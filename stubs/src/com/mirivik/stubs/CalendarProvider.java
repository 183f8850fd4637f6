// Stand-in for the device calendar provider (authority com.android.calendar): serves the
// calendars, events and reminders URIs that sync.CalendarHelper queries, inserts into and deletes
// from, stored in an in-memory SQLite database holding one calendar from the start. Tests and the
// app start register it with Robolectric, as a device would provide it.
package com.mirivik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProvider extends ContentProvider {
    private static final String AUTHORITY = "com.android.calendar";
    private static final String[] TABLES = {"Calendars", "Events", "Reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", 0);
        MATCHER.addURI(AUTHORITY, "events", 1);
        MATCHER.addURI(AUTHORITY, "reminders", 2);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // a null name keeps the database in memory
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.VISIBLE + " INTEGER)");
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_TIMEZONE + " TEXT, " + Events.HAS_ALARM + " INTEGER, "
                        + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER)");
                db.execSQL("CREATE TABLE Reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
                // as on a device, deleting an event deletes its reminders
                db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON Events BEGIN "
                        + "DELETE FROM Reminders WHERE " + Reminders.EVENT_ID + " = old." + Events._ID + "; END");

                ContentValues calendar = new ContentValues();
                calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Calendar");
                calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                calendar.put(Calendars.VISIBLE, 1);
                db.insert("Calendars", null, calendar);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    // the new row's URI, or null when the insert fails
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are stored without the real provider's checks, which reject an event lacking
        // columns such as DTSTART or a time zone.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider updates rows, but this stub throws on every update.
        throw new UnsupportedOperationException("Nothing updates calendar rows");
    }

    @Override
    public String getType(Uri uri) {
        // A fixed null here, where the real provider returns a MIME type for each URI.
        return null;
    }

    private static String table(Uri uri) {
        // Only the three bare table URIs match, so a URI with an appended row id, which the real
        // provider accepts, throws here.
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }
}
