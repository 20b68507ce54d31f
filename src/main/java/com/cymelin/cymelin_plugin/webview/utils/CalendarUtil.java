/*
 * Writes course events that web pages send as JSON into a local calendar owned by the app, and
 * answers each call with a JSON string instead of throwing. insertCalendar checks the permission,
 * turns the body into an array with parseEvents, finds or creates the app's calendar, then hands
 * each event to insertEvent, counting inserted, duplicate and failed events. insertEvent
 * normalises times through time, parse and utcMidnight before it queries for a duplicate and
 * inserts. The sync switch travels separately: initCalendarSwitch copies the stored value into
 * MPAModel, and the dialog sends the user to the app's settings when the permission is missing.
 */
package com.cymelin.cymelin_plugin.webview.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.taobao.SharedPrefsUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Course reminders in the device calendar: the calendar permission, the page's sync switch, and
 * the events that pages add through MPA.calendar or /app/action/calendar.
 */
public class CalendarUtil {

    /**
     * hasPermission demands every entry here, so writing events needs read access as well as write
     * access.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * The sync switch ("on"/"off") as HPWebViewController stores it on switchChange, and the
     * MPAModel variable that pages read with MPA.get.
     */
    public static final String SWITCH_PREFS = "calendar_sync_switch";
    public static final String SWITCH_KEY = "switch";
    public static final String SWITCH_VARIABLE = "calendar_sync_switch";

    /**
     * HOUR is the length given to a timed event without an end; DAY is the shortest span of an
     * all-day event.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    // Tried in order; a text must match one of them whole.
    private static final String[] TIME_FORMATS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    /**
     * False for a null context, and true only when every entry of PERMISSIONS is granted, not just
     * one.
     */
    public static boolean hasPermission(Context context) {
        if (context == null) {
            return false;
        }
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the stored sync switch into MPAModel at login ("off" when it was never set).
     */
    public static void initCalendarSwitch(Context context, String role) {
        // A value that was never stored comes back as the "off" default, so pages always find the
        // variable set after login.
        String value = SharedPrefsUtil.getValue(context, SWITCH_PREFS, SWITCH_KEY, "off");
        MPAModel.getInstance().setVariable(SWITCH_VARIABLE, value);
        UtilLog.debugLog("CalendarUtil", "role " + role + " calendar switch " + value);
    }

    /**
     * Adds the page's events to the app's own local calendar. The body is JSON: an event, an
     * array of events, or {"events": [...]}; an event has title, startTime (ms, s, or date text),
     * optional endTime (else one hour, or one day when allDay), description, location, allDay,
     * and reminder (minutes before). An event already there (same title and start) is skipped.
     * Answers {"success":true,"count":n[,"skipped":n][,"failed":n,"error":"..."]} or
     * {"success":false,"error":"..."}.
     */
    public static String insertCalendar(Context context, String body) {
        // Anything not caught per event (bad JSON syntax, a provider or security exception) lands
        // in the outer catch, is reported and becomes a {"success":false} answer.
        try {
            if (context == null) {
                return error("no context");
            }
            if (!hasPermission(context)) {
                return error("no calendar permission");
            }
            // Malformed JSON throws here and goes to the outer catch; null means the body had no
            // usable value.
            JSONArray events = parseEvents(body);
            if (events == null || events.length() == 0) {
                return error("no events");
            }
            ContentResolver resolver = context.getContentResolver();
            // Looked up on every call, so a calendar deleted from the device is made again on the
            // next insert.
            long calendarId = findOrCreateCalendar(context);
            if (calendarId < 0) {
                return error("no calendar account");
            }
            int count = 0;
            int skipped = 0;
            int failed = 0;
            String lastError = null;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                // Only IllegalArgumentException (from insertEvent or time) marks a single event as
                // failed and lets the loop go on; any other exception aborts the whole batch.
                try {
                    if (event == null) {
                        throw new IllegalArgumentException("event " + i + " is no object");
                    }
                    if (insertEvent(resolver, calendarId, event)) {
                        count++;
                    } else {
                        skipped++;
                    }
                } catch (IllegalArgumentException e) {
                    failed++;
                    lastError = e.getMessage();
                }
            }
            // Example: three events that all fail give an error answer with the last message; one
            // inserted and two failed give success true, count 1, failed 2, and the last error
            // text.
            if (count == 0 && skipped == 0) {
                return error(lastError);
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("count", count);
            if (skipped > 0) {
                result.put("skipped", skipped);
            }
            if (failed > 0) {
                result.put("failed", failed);
                result.put("error", lastError);
            }
            return result.toString();
        } catch (Exception e) {
            Util.reportError(e);
            return error(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * Tells the user that the calendar permission is off; confirming opens the app's settings page.
     */
    public static void showDialogTipUserGoToAppSetting(final Activity activity) {
        // No dialog on a finishing activity, which could not show one.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("日历权限不可用")
                .setMessage("请在-应用设置-权限-中，允许使用日历权限来添加课程提醒")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Util.reportError(e);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setCancelable(false)
                .show();
    }

    /**
     * quote escapes the message into a JSON string literal, so any text yields valid JSON.
     */
    private static String error(String msg) {
        return "{\"success\":false,\"error\":" + JSONObject.quote(msg == null ? "unknown error" : msg) + "}";
    }

    private static JSONArray parseEvents(String body) throws Exception {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        // Only the first JSON value of the body is read.
        Object value = new JSONTokener(body).nextValue();
        // Example: a body of "\"[{...}]\"" decodes first to the inner text and then to the array.
        if (value instanceof String) {
            // JSON text handed over as a string
            value = new JSONTokener((String) value).nextValue();
        }
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            // An object with an "events" array uses that array; any other object, including one
            // whose "events" is not an array, is taken as a single event.
            JSONArray list = ((JSONObject) value).optJSONArray("events");
            return list != null ? list : new JSONArray().put(value);
        }
        // A bare number or boolean gives null, which insertCalendar answers with "no events".
        return null;
    }

    /**
     * The id of the app's local calendar, made on first use; -1 when the provider refuses it.
     */
    private static long findOrCreateCalendar(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // The package name is the account name, which ties the calendar to this app and is how the
        // query finds it again.
        String account = context.getPackageName();
        Cursor cursor = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account, CalendarContract.ACCOUNT_TYPE_LOCAL}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first matching row wins if several calendars share the account.
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        // The app's label names the calendar as users see it in their calendar app.
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, account);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.NAME, label);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, label);
        values.put(Calendars.CALENDAR_COLOR, Color.rgb(0x21, 0x96, 0xF3));
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, account);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // Only a sync adapter may create a calendar; a local account is the app's own.
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        // A null result (the provider refused) becomes -1, which insertCalendar reports as "no
        // calendar account".
        Uri created = resolver.insert(uri, values);
        return created == null ? -1 : ContentUris.parseId(created);
    }

    /**
     * Inserts one event (and its reminder); false when the same event is already there.
     */
    private static boolean insertEvent(ContentResolver resolver, long calendarId, JSONObject event) {
        // A title of only spaces counts as missing and fails the event.
        String title = event.optString("title", "").trim();
        if (title.isEmpty()) {
            throw new IllegalArgumentException("event without title");
        }
        boolean allDay = event.optBoolean("allDay", false);
        // "startTime" is read before "start"; a missing start fails the event.
        long start = time(event, "startTime", "start");
        if (start < 0) {
            throw new IllegalArgumentException("event '" + title + "' without startTime");
        }
        long end = time(event, "endTime", "end");
        // Example: an all-day event starting at local 09:00 becomes UTC midnight of that local
        // date; no end, or an end on the same date, gives exactly one day, and an end two dates
        // later gives two days, so the end date itself is excluded.
        if (allDay) {
            // all-day events run from UTC midnight to UTC midnight
            start = utcMidnight(start);
            end = end < 0 ? start + DAY : Math.max(utcMidnight(end), start + DAY);
        } else if (end < 0) {
            end = start + HOUR;
        } else if (end < start) {
            // An end equal to the start is accepted as a zero-length event.
            throw new IllegalArgumentException("event '" + title + "' ends before it starts");
        }

        // Bound arguments are text: CAST keeps the numbers comparing as numbers in any provider.
        Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{Events._ID},
                Events.CALENDAR_ID + "=CAST(? AS INTEGER) AND " + Events.TITLE + "=? AND "
                        + Events.DTSTART + "=CAST(? AS INTEGER)",
                new String[]{String.valueOf(calendarId), title, String.valueOf(start)}, null);
        // Duplicates are judged by calendar, title and start only: a second copy with another end,
        // place or reminder is still skipped.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return false;
                }
            } finally {
                cursor.close();
            }
        }

        // When "reminder" is present it wins even if it is not a number (giving -1, no alarm);
        // "remind" is read only in its absence, and any negative value means no reminder.
        int reminder = event.has("reminder") ? event.optInt("reminder", -1) : event.optInt("remind", -1);
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, event.optString("description", ""));
        values.put(Events.EVENT_LOCATION, event.optString("location", ""));
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, end);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events are stored in UTC to match the UTC midnights computed above; timed events
        // take the device zone.
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        values.put(Events.HAS_ALARM, reminder >= 0 ? 1 : 0);
        // A refused insert is counted as a failure of this event rather than aborting the batch.
        Uri uri = resolver.insert(Events.CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalArgumentException("calendar refused event '" + title + "'");
        }
        if (reminder >= 0) {
            ContentValues alarm = new ContentValues();
            alarm.put(Reminders.EVENT_ID, ContentUris.parseId(uri));
            alarm.put(Reminders.MINUTES, reminder);
            alarm.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver.insert(Reminders.CONTENT_URI, alarm);
        }
        return true;
    }

    /**
     * Milliseconds from the first key present: a number (seconds when below 10^11) or date text
     * in local time unless it names a zone; -1 when no key is present.
     */
    private static long time(JSONObject event, String... keys) {
        // Only the first key that holds a non-null value is used; if its value is bad, the event
        // fails without trying the next key.
        for (String key : keys) {
            if (!event.has(key) || event.isNull(key)) {
                continue;
            }
            Object value = event.opt(key);
            String text = String.valueOf(value).trim();
            // Example: 1700000000 is below 10^11 and taken as seconds, giving 1700000000000 ms;
            // 1700000000000 is kept as ms. A decimal is cut to its whole part.
            if (value instanceof Number || text.matches("\\d+")) {
                long n = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
                return n < 100000000000L ? n * 1000 : n;
            }
            // Formats are tried in the listed order and the first one that consumes the whole text
            // decides.
            for (String format : TIME_FORMATS) {
                Date date = parse(format, text);
                if (date != null) {
                    return date.getTime();
                }
            }
            // Text that fits no format fails the event with this message, which insertCalendar may
            // return as its error.
            throw new IllegalArgumentException("bad " + key + ": " + text);
        }
        return -1;
    }

    private static Date parse(String format, String text) {
        try {
            // A fresh formatter per call, since SimpleDateFormat keeps state while parsing;
            // Locale.US fixes how digits are read.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(text, pos);
            // The whole-text check stops a short pattern such as "yyyy-MM-dd" from accepting text
            // that has a time after the date.
            return date != null && pos.getIndex() == text.length() ? date : null;
        } catch (IllegalArgumentException e) {
            return null; // pattern not known on this platform
        }
    }

    /**
     * UTC midnight of the local date of the given instant.
     */
    private static long utcMidnight(long millis) {
        // The date is taken in the device's zone, not UTC.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes the time fields and milliseconds, so the result falls exactly at midnight.
        utc.clear();
        // Example: in UTC+8, local 00:30 is 16:30 UTC of the previous day, yet the local date is
        // kept, giving UTC midnight of the local date rather than of the UTC one.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }
}
