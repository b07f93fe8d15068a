/*
 * Robolectric tests that drive the app's screens through the Screens helpers and a StandInMeter,
 * then check the result on screen, in the database through a SQLiteDAO, in the shadowed
 * NotificationManager and in written files. The card tests share a PNG, rename the meter and hide
 * and show the trend. The settings test checks that stored values are shown and take effect on
 * resume. The recording-list tests seed rows directly with record() and cover ordering, display,
 * rename, delete, saving CSV and sharing CSV. Tests that change the default locale depend on
 * restoreLocale to undo it.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.AppHost;
import com.sylavo.stubs.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.sylavo.app.appaconnect.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 10-12, 19-25: card actions, settings and the recording list. */
@RunWith(RobolectricTestRunner.class)
public class CardAndRecordsTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and dao.
     */
    private final AppHost host = new AppHost();
    private final SQLiteDAO dao = new SQLiteDAO(host.app);
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The app wraps its send intent in a chooser. This pops the next started activity, requires
     * ACTION_CHOOSER and returns the inner intent. Each call consumes one started activity.
     */
    private static Intent shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Reads through the ContentResolver rather than the file system, so the bytes come from the
     * provider registered for the URI's authority.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // InputStream.read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void shareTheCardAsPngThroughTheProvider() throws Exception {
        StandInMeter meter = new StandInMeter("DMM/1", "00:00:00:00:02:01");
        MainActivity activity = connect(host, meter);
        cardMenu(card(activity, meter.address), R.string.share_screen_section);

        Intent send = shared(activity);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(SystemReference.getProviderAuthority(), stream.getAuthority());
        // The provider resolves the last path segment inside the cache directory, so the same
        // lookup here finds the file it serves.
        File file = new File(activity.getCacheDir(), stream.getLastPathSegment());
        // The meter name "DMM/1" must give a file name starting "DMM_1_": the slash is replaced
        // before the file is named.
        assertTrue(file.getName().startsWith("DMM_1_"));
        byte[] png = read(stream);
        // The bytes served through the provider must equal the bytes on disk.
        assertArrayEquals(Files.readAllBytes(file.toPath()), png);
        // In the PNG signature, bytes 1 to 3 are ASCII "PNG"; byte 0 is not ASCII and is skipped.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void renameTheMeterAndToggleTheTrend() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:02:02");
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);

        cardMenu(card, R.string.rename);
        // The dialog step is expected to give back the current name, DMM-1, while Bench is
        // entered; Bench must then show on the card and be stored for the address.
        assertEquals("DMM-1", ok("Bench"));
        assertEquals("Bench", text(card, R.id.textView_DmmName));
        // Index 0 assumes a single instrument row for this address.
        assertEquals("Bench", dao.getInstruments(meter.address)[0].mName);

        View chart = card.getView().findViewById(R.id.DMMchart);
        cardMenu(card, R.string.hide_line_chart);
        assertEquals(View.GONE, chart.getVisibility());
        cardMenu(card, R.string.show_line_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
    }

    @Test
    public void settingsShowStoredValuesAndApplyWhenTheMainScreenResumes() throws Exception {
        // commit() writes synchronously, so the value is stored before the settings screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(SystemReference.PREF_REFRESH_SPEED, "2").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference speed = (ListPreference) screen.findPreference(SystemReference.PREF_REFRESH_SPEED);
        assertEquals("30 points", speed.getSummary().toString());
        // Nothing was stored for these two keys, so they show their defaults: "1" and unchecked.
        assertEquals("1", ((ListPreference) screen.findPreference(SystemReference.PREF_RECORD_EVERY)).getValue());
        assertFalse(((CheckBoxPreference) screen.findPreference(SystemReference.PREF_RECONNECTION)).isChecked());

        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:02:03");
        // The meter is made findable before MainActivity starts, so the one-second idle lets the
        // search list show it.
        meter.enterRange();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle(1000);
        tapRow((ListView) main.get().findViewById(R.id.listView), android.R.id.text1, "DMM-1");
        host.idle(1000);
        DMMFragment card = card(main.get(), meter.address);
        assertEquals(31, trend(card, "mYSeries").size());

        // The new values are written while the main screen is paused and must apply only after
        // resume; 50 ms later the card holds 151 entries in mXSeries.
        main.pause();
        speed.setValue("0");
        ((ListPreference) screen.findPreference(SystemReference.PREF_RECORD_EVERY)).setValue("2");
        main.resume();
        host.idle(50);
        assertEquals(151, trend(card, "mXSeries").size());

        // With record-every set to "2", 4100 ms of recording gives a time offset of 2 and two
        // stored readings, at about 2 s and 4 s.
        cardMenu(card, R.string.start_to_record);
        ok(null);
        host.idle(4100);
        SQLiteDAO.RecordInfo record = dao.getRecordLists(-1).get(0);
        assertEquals(2, record.mTimeOffset);
        assertEquals(2, dao.getListReading(record.mID).size());
    }

    /**
     * Uses the app's own SQLite date format and locale, so seeded rows parse like rows the app
     * writes.
     */
    private static String date(long time) {
        return new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE).format(new Date(time));
    }

    /**
     * Creates a record row, then attaches one reading per value and returns the new id.
     * ReadingInfo(2, value, 1, 3, 0) is shown as "DC V" and value/1000 volts, so 1000 becomes
     * "1.000V". With no values an empty list is attached, as for "Empty".
     */
    private long record(String name, int type, int offset, long time, int... values) {
        long id = dao.createNewRecord(name, type, offset, date(time));
        ArrayList<ReadingInfo> readings = new ArrayList<>();
        for (int value : values) {
            readings.add(new ReadingInfo(2, value, 1, 3, 0));
        }
        dao.attachRecordReading(id, readings);
        return id;
    }

    /**
     * Each call builds a new RecordingActivity, which lists only the records stored so far; the
     * German part of the CSV test builds one again after adding "Komma".
     */
    private RecordingActivity recordings() {
        return Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.recordlist_listView);
    }

    /**
     * The toolbar offers delete-all only while records exist; after deleting everything the item
     * must be gone.
     */
    private static boolean deleteAllOffered(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete_all_recordings) != null;
    }

    @Test
    public void recordListNewestFirstClearsNotificationsAndGoesUp() {
        // Times grow from Bench to Saved, so newest-first gives Saved, Log, Bench; types 0, 1 and
        // 2 must show as recorded by app, data log and auto save.
        record("Bench", 0, 1, 1000000000000L, 1000);
        record("Log", 1, 5, 1100000000000L, 1000);
        record("Saved", 2, 0, 1200000000000L, 1000);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can check that opening the record list clears
        // all notifications.
        nm.notify(3, new Notification.Builder(host.app).setSmallIcon(R.drawable.app_icon).build());

        RecordingActivity activity = recordings();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(Arrays.asList("Saved", "Log", "Bench"), rows(list(activity), R.id.record_name));
        assertEquals(Arrays.asList(activity.getString(R.string.auto_save), activity.getString(R.string.data_log),
                activity.getString(R.string.record_by_app)), rows(list(activity), R.id.record_type));
        // The date column uses the default locale's date-time format of the stored time.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(new Date(1200000000000L)),
                rows(list(activity), R.id.record_date).get(0));

        // Up is handled toward the parent; Robolectric's host does not carry out navigateUpTo.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }

    @Test
    public void showOneRecordWithTimesAndValuesThenAnotherInTheSameViewThenBack() {
        // Log has a time offset of 5 and three readings, so its times are 0, 5 and 10 s, shown as
        // " 0:00:00", " 0:00:05" and " 0:00:10".
        record("Log", 1, 5, 1100000000000L, 1000, 1250, 1500);
        long fast = record("Fast", 1, 2, 1000000000000L, 2000, 2500);
        long empty = record("Empty", 1, 1, 900000000000L);
        RecordingActivity activity = recordings();
        tapRow(list(activity), R.id.record_name, "Log");
        choose(activity, R.string.show_recording);
        // idle(0) runs the tasks already posted, so the readings list is filled before it is read.
        host.idle(0);

        ListView readings = (ListView) activity.findViewById(R.id.records_listView);
        assertEquals(Arrays.asList(" 0:00:00", " 0:00:05", " 0:00:10"), rows(readings, R.id.records_timeoffset));
        assertEquals(Arrays.asList("1.000V", "1.250V", "1.500V"), rows(readings, R.id.records_reading));

        // showRecords reuses the open view: Fast with offset 2 gives 0 and 2 s, and the empty
        // record must leave no rows from before.
        activity.showRecords(fast, 2);
        host.idle(0);
        assertEquals(Arrays.asList(" 0:00:00", " 0:00:02"), rows(readings, R.id.records_timeoffset));
        activity.showRecords(empty, 1);
        host.idle(0);
        assertEquals(0, readings.getCount());

        // Back as Android's Activity.onBackPressed does it; Robolectric's shadow of it only finishes.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        assertNull(activity.getFragmentManager().findFragmentByTag(RecordsFragment.class.getSimpleName()));
        assertTrue(list(activity).isShown());
    }

    @Test
    public void renameDeleteAndDeleteAll() {
        record("First", 0, 1, 1000000000000L, 1000);
        long second = record("Second", 0, 1, 1100000000000L, 1000);
        record("Third", 0, 1, 1200000000000L, 1000);
        RecordingActivity activity = recordings();

        tapRow(list(activity), R.id.record_name, "Second");
        choose(activity, R.string.rename);
        // Confirming an empty name must leave the name as "Second".
        assertEquals("Second", ok(""));
        assertEquals("Second", dao.getRecordLists(second).get(0).mName);
        tapRow(list(activity), R.id.record_name, "Second");
        choose(activity, R.string.rename);
        ok("Renamed");
        assertEquals("Renamed", dao.getRecordLists(second).get(0).mName);
        // Renaming does not move the row; the order still follows the dates.
        assertEquals(Arrays.asList("Third", "Renamed", "First"), rows(list(activity), R.id.record_name));

        tapRow(list(activity), R.id.record_name, "Renamed");
        choose(activity, R.string.delete);
        // Deleting removes both the record row and its readings; both lookups then return null.
        assertNull(dao.getRecordLists(second));
        assertNull(dao.getListReading(second));
        assertEquals(Arrays.asList("Third", "First"), rows(list(activity), R.id.record_name));

        assertTrue(deleteAllOffered(activity));
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_recordings);
        AlertDialog confirm = dialog();
        assertEquals(activity.getString(R.string.warning_delete_all_recordings), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(0);
        // -1 is passed throughout to mean every record, newest first; with none left it returns
        // null.
        assertNull(dao.getRecordLists(-1));
        assertTrue(rows(list(activity), R.id.record_name).isEmpty());
        assertFalse(deleteAllOffered(activity));
    }

    /**
     * Saves the named record to external storage and requires exactly one file in the app folder
     * starting with name + "_" and ending in ".csv", so each name can be saved only once per test.
     * The file is read in the given charset.
     */
    private List<String> saved(RecordingActivity activity, String name, String charset) throws Exception {
        tapRow(list(activity), R.id.record_name, name);
        choose(activity, R.string.save_csv_file_to_device_storage);
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_dir));
        File[] files = folder.listFiles((dir, file) -> file.startsWith(name + "_"));
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".csv"));
        return Files.readAllLines(files[0].toPath(), java.nio.charset.Charset.forName(charset));
    }

    @Test
    public void saveCsvPerRecordTypeOnlyWhileStorageIsWritable() throws Exception {
        // Under Locale.US the CSV uses commas between fields and a dot in numbers.
        Locale.setDefault(Locale.US);
        record("App", 0, 2, 1000000000000L, 1000, 1500);
        record("Log", 1, 5, 1100000000000L, 1000, 1500);
        record("Saved", 2, 0, 1200000000000L, 1000, 1500);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        RecordingActivity activity = recordings();
        tapRow(list(activity), R.id.record_name, "Log");
        // While storage is unmounted, the row's menu must have 4 entries.
        assertEquals(4, items().size());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), false);

        // A data log (type 1) has a "Time (s)" column: offset 5 gives 0 and 5 for the two
        // readings.
        List<String> log = saved(activity, "Log", "ISO-8859-1");
        assertEquals(Arrays.asList("\"Index\",\"Time (s)\",\"Function\",\"Reading\",\"Unit\"",
                "\"1\",\"0\",\"DC V\",\"1.000\",\"V\"", "\"2\",\"5\",\"DC V\",\"1.500\",\"V\""), log);
        // A record by app (type 0) has Date and Time columns; its second row, with offset 2, is
        // start + 2000 ms in the default date and time formats.
        List<String> app = saved(activity, "App", "ISO-8859-1");
        Date start = new Date(1000000000000L);
        assertEquals("\"Index\",\"Date\",\"Time\",\"Function\",\"Reading\",\"Unit\"", app.get(0));
        assertEquals(String.format("\"2\",\"%s\",\"%s\",\"DC V\",\"1.500\",\"V\"",
                java.text.DateFormat.getDateInstance().format(new Date(start.getTime() + 2000)),
                java.text.DateFormat.getTimeInstance().format(new Date(start.getTime() + 2000))), app.get(2));
        // An auto save (type 2) has no time columns.
        assertEquals(Arrays.asList("\"Index\",\"Function\",\"Reading\",\"Unit\"", "\"1\",\"DC V\",\"1.000\",\"V\"",
                "\"2\",\"DC V\",\"1.500\",\"V\""), saved(activity, "Saved", "ISO-8859-1"));

        // Under GERMANY the separator becomes a semicolon and 1500 is written as "1,500"; the file
        // is read as ISO-8859-15.
        Locale.setDefault(Locale.GERMANY);
        record("Komma", 2, 0, 1300000000000L, 1500);
        activity = recordings();
        assertEquals(Arrays.asList("\"Index\";\"Function\";\"Reading\";\"Unit\"", "\"1\";\"DC V\";\"1,500\";\"V\""),
                saved(activity, "Komma", "ISO-8859-15"));
    }

    @Test
    public void shareCsvThroughTheProvider() throws Exception {
        Locale.setDefault(Locale.US);
        record("16/12 shelf", 2, 0, 1200000000000L, 1000, 1500);
        RecordingActivity activity = recordings();
        tapRow(list(activity), R.id.record_name, "16/12 shelf");
        choose(activity, R.string.share_csv_file);

        Uri stream = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SystemReference.getProviderAuthority(), stream.getAuthority());
        // The slash in "16/12 shelf" must become "_": otherwise it would split the URI path and
        // the last segment would no longer be the whole file name.
        assertTrue(stream.getLastPathSegment().startsWith("16_12 shelf_"));
        BufferedReader csv = new BufferedReader(new InputStreamReader(
                new java.io.ByteArrayInputStream(read(stream)), StandardCharsets.ISO_8859_1));
        assertEquals("\"Index\",\"Function\",\"Reading\",\"Unit\"", csv.readLine());
        assertEquals("\"1\",\"DC V\",\"1.000\",\"V\"", csv.readLine());
        assertEquals("\"2\",\"DC V\",\"1.500\",\"V\"", csv.readLine());
        // Only the header and the two readings are written.
        assertNull(csv.readLine());
    }
}
