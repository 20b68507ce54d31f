/*
 * Tests CalendarUtil against TestCalendarProvider, which is registered under the calendar
 * authority: event insertion and its error answers, the permission request flow through
 * MPAPermissionMgr and MainActivity, and loading the calendar switch into MPAModel. The insert
 * tests check results by reading whole tables back through the ContentResolver with rows.
 * insertCalendar only gets past its permission answer after grant has run, so each test installs
 * the provider and grants in the order its case needs.
 */
package com.cymelin.cymelin_plugin.webview.utils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.cymelin_plugin.webview.mpa.androidpermission.MPAPermissionMgr;
import com.cymelin.testing.AppTest;
import com.taobao.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The device calendar (TestCalendarProvider plays the device's), its permission and switch. */
public class CalendarUtilTest extends AppTest {

    /**
     * The test's Application; permissions are granted on its shadow, and the ContentResolver is
     * taken from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void grant() {
        // Grants both calendar permissions on the shadow Application, so permission checks made
        // through this context pass from now on.
        shadowOf(app).grantPermissions(CalendarUtil.PERMISSIONS);
    }

    private String rows(String table, String columns) {
        StringBuilder rows = new StringBuilder();
        // Sorting by _id keeps rows in insertion order, so the expected strings can list events in
        // the order they were sent.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table),
                columns.split(","), null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined by a space, and each row ends with '|'. For example, a
                    // single calendar row with two columns reads "com.cymelin.app LOCAL|".
                    rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : "|");
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void insertCalendarAddsEventsOnceIntoTheAppsOwnCalendar() {
        TestCalendarProvider.install();
        grant();
        // Three date forms: a number of seconds with a reminder, a date alone marked allDay, and a
        // "yyyy-MM-dd HH:mm" start with an ISO-style end that uses 'T'.
        String body = "{\"events\":[{\"title\":\"课\",\"startTime\":1700000000,\"reminder\":15,\"location\":\"A\"},"
                + "{\"title\":\"全天\",\"startTime\":\"2024-03-05\",\"allDay\":true},"
                + "{\"title\":\"晚\",\"startTime\":\"2024-03-05 20:00\",\"endTime\":\"2024-03-05T21:30\"}]}";
        assertEquals("{\"success\":true,\"count\":3}", CalendarUtil.insertCalendar(app, body));
        // the same events again, handed over as JSON text: skipped, in the same calendar
        assertEquals("{\"success\":true,\"count\":0,\"skipped\":3}", CalendarUtil.insertCalendar(app, JSONObject.quote(body)));

        // A single calendar row after both calls shows that the second call reused the app's
        // calendar instead of making another one.
        assertEquals("com.cymelin.app LOCAL|", rows("calendars", "account_name,account_type"));
        // GregorianCalendar counts months from 0, so 2 is March, and it uses the default time
        // zone; the all-day times, by contrast, are fixed at 2024-03-05 00:00 UTC and one day
        // later (+86400000 ms).
        long evening = new GregorianCalendar(2024, 2, 5, 20, 0).getTimeInMillis();
        // 1700000000 seconds becomes 1700000000000 ms. With no endTime, dtend is one hour later
        // (+3600000). hasAlarm is 1 only for the event with a reminder. The evening event ends 90
        // minutes on, which is +5400000 ms.
        assertEquals("课 1700000000000 1700003600000 0 1 A|全天 1709596800000 1709683200000 1 0 |晚 "
                + evening + " " + (evening + 90 * 60000) + " 0 0 |",
                rows("events", "title,dtstart,dtend,allDay,hasAlarm,eventLocation"));
        // One reminder, on event 1, 15 minutes before, with method 1
        // (CalendarContract.Reminders.METHOD_ALERT).
        assertEquals("1 15 1|", rows("reminders", "event_id,minutes,method"));
    }

    @Test
    public void insertCalendarAnswersWhatWentWrong() throws Exception {
        String event = "{\"title\":\"a\",\"startTime\":1700000000}";
        // The permission answer comes first, before any provider is installed or any event text is
        // read.
        assertEquals("{\"success\":false,\"error\":\"no calendar permission\"}", CalendarUtil.insertCalendar(app, event));
        grant();
        // a device without a calendar provider
        assertFalse(new JSONObject(CalendarUtil.insertCalendar(app, event)).getBoolean("success"));
        TestCalendarProvider.install();
        // Empty text, an empty array, an empty events list and a bare number all count as no
        // events.
        for (String none : new String[]{"", "[]", "{\"events\":[]}", "5"}) {
            assertEquals(none, "{\"success\":false,\"error\":\"no events\"}", CalendarUtil.insertCalendar(app, none));
        }
        // A single event without startTime rejects the whole call, and the error names the event
        // by its title.
        assertEquals("{\"success\":false,\"error\":\"event 'b' without startTime\"}",
                CalendarUtil.insertCalendar(app, "{\"title\":\"b\"}"));
        // The middle event is still inserted while the other two fail ("soon" can't be read, and c
        // ends at 1000 before its start at 2000). The error reported is the one for 'c', the last
        // failure.
        assertEquals("{\"success\":true,\"count\":1,\"failed\":2,\"error\":\"event 'c' ends before it starts\"}",
                CalendarUtil.insertCalendar(app, "[{\"title\":\"b\",\"startTime\":\"soon\"}," + event
                        + ",{\"title\":\"c\",\"startTime\":2000,\"endTime\":1000}]"));
        // Malformed text gives a failure answer rather than an exception.
        assertFalse(new JSONObject(CalendarUtil.insertCalendar(app, "{")).getBoolean("success"));
    }

    /** The system answers the activity's last permission request the way a device delivers it. */
    private static void systemAnswers(Activity activity, int... results) {
        // Takes the intent that the permission request started. Passing no results sends null data
        // back, as an interrupted request does.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, results.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CalendarUtil.PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void permissionAnswersAtOnceWhenGrantedElseFromTheForwardedResult() {
        MainActivity main = startMain().get();
        String[] asked = CalendarUtil.PERMISSIONS;
        List<Boolean> answers = new ArrayList<>();
        assertFalse(CalendarUtil.hasPermission(main));
        MPAPermissionMgr.requestPermission(main, asked, answers::add);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        assertArrayEquals(asked, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A result carrying another request code must be ignored, so no answer is recorded yet.
        main.onRequestPermissionsResult(code + 1, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(answers.isEmpty());
        // Granted plus denied answers false.
        systemAnswers(main, PERMISSION_GRANTED, PERMISSION_DENIED);
        // A second result for a request that has already been answered adds nothing; the final
        // list holds three answers, not four.
        main.onRequestPermissionsResult(code, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        MPAPermissionMgr.requestPermission(main, asked, answers::add);
        // Null result data still answers, and it answers false.
        systemAnswers(main); // interrupted: no answer data
        MPAPermissionMgr.requestPermission(main, asked, answers::add);
        code = shadowOf(main).getLastRequestedPermission().requestCode;
        systemAnswers(main, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(Arrays.asList(false, false, true), answers);

        // Once the permissions are held, requestPermission answers true at once without starting a
        // new request, so the last request code stays the same.
        grant();
        assertTrue(CalendarUtil.hasPermission(main));
        MPAPermissionMgr.requestPermission(main, asked, answers::add);
        assertEquals(Arrays.asList(false, false, true, true), answers);
        assertEquals(code, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void calendarSwitchLoadsTheStoredValueElseOff() {
        // With nothing stored under SWITCH_KEY the variable is "off"; after "on" is stored, a
        // second init picks it up.
        CalendarUtil.initCalendarSwitch(app, "student");
        assertEquals("off", MPAModel.getInstance().get(CalendarUtil.SWITCH_VARIABLE));
        SharedPrefsUtil.putValue(app, CalendarUtil.SWITCH_PREFS, CalendarUtil.SWITCH_KEY, "on");
        CalendarUtil.initCalendarSwitch(app, "student");
        assertEquals("on", MPAModel.getInstance().get(CalendarUtil.SWITCH_VARIABLE));
    }
}
