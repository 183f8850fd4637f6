/*
 * Adds day-long work events with reminders to the device calendar through the calendar content
 * provider, and deletes them by id. getCalendarId queries all calendars sorted by access level,
 * highest first, and takes the first row's id, or -1 when there is none. addEvent takes a calendar
 * id and a month/day/year string and inserts a 9:00 to 17:00 event in the default time zone. It
 * then attaches four alert reminders and returns the new event id, or 0 when the event insert
 * fails. deleteEvent takes that id back.
 */
package com.mirivik.contractor.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper
{
    private static String calendarsUri = "content://com.android.calendar/calendars";
    private static String eventsUri    = "content://com.android.calendar/events";
    private static String remindersUri = "content://com.android.calendar/reminders";
    
    /**
     * Reminder offsets are in minutes before DTSTART: 4320 for three days, 2880 for two, 1440 for
     * one, and 1 for the last alert.
     */
    private static int threeDaysMinutes = 3 * 24 * 60;
    private static int twoDaysMinutes   = 2 * 24 * 60;
    private static int oneDayMinutes    = 24 * 60;
    private static int shortReminderMinutes = 1;
    
    public static String noCalendarMessage = "Before you can add an event,"
            + "you must add at least one Calendar account to your device and make a calendar visible.";
    
    public static String unfinishedWorkTitle = "HomeContract has an unfinished work reminder";
    
    /**
     * Takes two string arguments in order, the address and then the deadline, each followed by a
     * newline.
     */
    public static String addressDeadlineFormat = "Property Address:%s \nInspection Deadline:%s\n";
    
    /**
     * 获取日历ID，没有返回-1
     * @return int 日历ID
     */
    public static int getCalendarId(Context context)
    {
        // queryCalendarId already gives -1 when no calendar exists; any other negative id is also
        // reported as -1.
        int calendarId = queryCalendarId(context);
        
        if (calendarId < 0)
        {
            return -1;
        }
        else
        {
            return calendarId;
        }
    }
    
    public static long addEvent(Context context, int calendarId, String title, String content, String dateStr)
    {
        long eventId = 0;
        TimeZone tz = TimeZone.getDefault();
        
        // dateStr is month/day/year
        String[] dateText = dateStr.split("/");
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        // Element 0 is the month, 1 the day and 2 the year. The month is reduced by one because
        // Calendar months start at 0. This set call leaves the seconds and milliseconds of the
        // current time in place. A string with fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        cal.set(Integer.valueOf(dateText[2]), Integer.valueOf(dateText[0]) - 1, Integer.valueOf(dateText[1]), 9, 0);
        long startMillis = cal.getTimeInMillis();

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeZone(tz);
        // Same day at 17:00, so the event lasts eight hours.
        cal2.set(Integer.valueOf(dateText[2]), Integer.valueOf(dateText[0]) - 1, Integer.valueOf(dateText[1]), 17, 0);
        long endMillis = cal2.getTimeInMillis();
        
        //创建事件
        ContentValues eventValues = new ContentValues();
        eventValues.put(Events.TITLE, title);
        eventValues.put(Events.DESCRIPTION, content);
        eventValues.put(Events.CALENDAR_ID, calendarId);
        eventValues.put(Events.EVENT_TIMEZONE, tz.getID());
        // Marks the event as having alarms so the reminder rows inserted below take effect.
        eventValues.put(Events.HAS_ALARM, 1);
        eventValues.put(Events.DTSTART, startMillis);
        eventValues.put(Events.DTEND, endMillis);
        // The provider returns the new row's URI, or null when it refuses the insert.
        Uri eventUri = context.getContentResolver().insert(Uri.parse(CalendarHelper.eventsUri), eventValues);
        if (eventUri == null)
        {
            Log.d("TAG", "events insert failed");
            eventId = 0;
            return eventId;
        }
        else
        {
            // The event id is the numeric last path segment of the returned URI. The reminders
            // below link to the event through it.
            eventId = ContentUris.parseId(eventUri);
            Log.d("TAG", "event_id: " + eventId);
            
            //添加提醒1：提前1分钟
            long remindId = 0;
            ContentValues remindValues = new ContentValues();
            remindValues.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            // MINUTES is how long before the event start the alert fires.
            remindValues.put(Reminders.MINUTES, CalendarHelper.shortReminderMinutes);
            remindValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            context.getContentResolver().insert(Uri.parse(CalendarHelper.remindersUri), remindValues);
            
            //添加提醒2：提前1天
            ContentValues remindValues2 = new ContentValues();
            remindValues2.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            remindValues2.put(Reminders.MINUTES, CalendarHelper.oneDayMinutes);
            remindValues2.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            context.getContentResolver().insert(Uri.parse(CalendarHelper.remindersUri), remindValues2);
            
            //添加提醒3：提前2天
            ContentValues remindValues3 = new ContentValues();
            remindValues3.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            remindValues3.put(Reminders.MINUTES, CalendarHelper.twoDaysMinutes);
            remindValues3.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            context.getContentResolver().insert(Uri.parse(CalendarHelper.remindersUri), remindValues3);
            
            //添加提醒4：提前3天
            ContentValues remindValues4 = new ContentValues();
            remindValues4.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            remindValues4.put(Reminders.MINUTES, CalendarHelper.threeDaysMinutes);
            remindValues4.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            // Only this fourth insert's result is kept, and its id is only logged.
            Uri reminderResultUri = context.getContentResolver().insert(Uri.parse(CalendarHelper.remindersUri), remindValues4);
            
            remindId = ContentUris.parseId(reminderResultUri);
            
            Log.d("TAG", "remind_id: " + remindId);
        }
        
        return eventId;
    }
    
    public static void deleteEvent(Context context, long eventId)
    {
        // 获取ContentResolver对象 
        ContentResolver cr = context.getContentResolver();
        // 指定待删除的工作日历事件 
        Uri uri = Uri.parse(eventsUri);
        // The id is passed as a selection argument, so only the event row with that _id is
        // removed.
        cr.delete(uri, "_id=?", new String[] { eventId + "" });
    }
    
    /**
     * 查询日历ID
     */
    private static int queryCalendarId(Context context)
    {
        Uri queryUri = Uri.parse(calendarsUri);
        
        // A null projection returns every column. The sort puts the calendar with the highest
        // access level first, so that one is chosen.
        Cursor cursor = context.getContentResolver().query(queryUri,
                                                           null,
                                                           null,
                                                           null,
                                                           "calendar_access_level DESC ");
        // The finally block closes the cursor on every return path, including the early return of
        // the id.
        try
        {
            if (null == cursor)
            {
                return -1;
            }
            
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int idCol = cursor.getColumnIndex(Calendars._ID);
                return cursor.getInt(idCol);
            }
        } finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        // Reached when the cursor has no rows.
        return -1;
    }
    
}
