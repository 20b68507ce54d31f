/*
 * Backs ContentResolver calls under CalendarContract.AUTHORITY for the calendar tests. install
 * registers the class, and onCreate builds the calendars, events and reminders tables in an
 * in-memory SQLite database. query and insert use the Uri's last path segment directly as the
 * table name. An insert into calendars returns null unless the Uri carries the
 * caller-is-sync-adapter parameter, while update and delete change nothing and return 0.
 */
package com.cymelin.cymelin_plugin.webview.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Plays the device's calendar provider in tests: the calendars, events and reminders tables over
 * an in-memory SQLite database. Like the device's, it makes a calendar only for a sync adapter.
 */
public class TestCalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TestCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this provider object.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name,"
                + " calendar_displayName, calendar_color, calendar_access_level, ownerAccount, visible,"
                + " sync_events, calendar_timezone)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title, description,"
                + " eventLocation, dtstart INTEGER, dtend INTEGER, allDay, eventTimezone, hasAlarm)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes, method)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getLastPathSegment();
        if ("calendars".equals(table) && uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER) == null) {
            return null;
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that number is
        // appended to the Uri either way.
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
