/*
 * Robolectric tests for downloading the meter's data log and auto save memories into the database,
 * recording live readings by the app, stopping both in several ways, and renaming the meter over
 * Bluetooth. Each test fills a StandInMeter's memory under its own address and drives the UI
 * through the Screens helpers. host.idle lets simulated time run. The tests then check records
 * through SQLiteDAO, notifications through the shadowed NotificationManager, toasts, and the
 * commands the meter logged.
 */
package com.sylavo.app.appaconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.AppHost;
import com.sylavo.stubs.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.sylavo.app.appaconnect.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 6-9, 18: the meter's memories, recording by the app, the meter's own name. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final AppHost host = new AppHost();
    private final SQLiteDAO dao = new SQLiteDAO(host.app);
    private final NotificationManager notifications =
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Distinct values 1000, 1001, ..., so comparing lists checks order and completeness; values(3)
     * is [1000, 1001, 1002].
     */
    private static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = 1000 + i;
        }
        return values;
    }

    /**
     * Returns an empty list when getListReading gives null, so a deleted or missing record counts
     * as zero readings.
     */
    private List<Integer> stored(long id) {
        List<Integer> values = new ArrayList<>();
        List<ReadingInfo> readings = dao.getListReading(id);
        if (readings != null) {
            for (ReadingInfo reading : readings) {
                values.add(reading.getReading());
            }
        }
        return values;
    }

    private static List<Integer> list(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * The most recently posted notification still active, or null when none is left;
     * assertNull(notification()) therefore means every notification was removed.
     */
    private Notification notification() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The notification of the newest record: each download posts its own. */
    private Notification newest() {
        // Looks the notification up by the newest record's mID cast to int, and gives null once
        // that notification has been cancelled.
        return shadowOf(notifications).getNotification((int) dao.getRecordLists(-1).get(0).mID);
    }

    /**
     * Counts the logged commands whose third byte is 0x1A.
     */
    private static int eepromReads(StandInMeter meter) {
        int reads = 0;
        for (byte[] command : meter.commands) {
            reads += command[2] == 0x1A ? 1 : 0;
        }
        return reads;
    }

    /**
     * The dialog step, with no name given, must yield the default name such as "DMM-1-Data log".
     */
    private void downloadFromCard(MainActivity activity, StandInMeter meter, int entry, String expectedName) {
        DMMFragment card = card(activity, meter.address);
        cardMenu(card, entry);
        assertEquals(expectedName, ok(null));
    }

    @Test
    public void dataLogFromTheCard150BStoresEveryReadingAtTheLogRate() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:01");
        // A log rate of 5 and 30 readings: the record must get time offset 5, progress maximum 30
        // and the final text "30 / 30".
        meter.storeDataLog(5, values(30));
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);

        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(250);
        assertTrue(card.isDownloadMode());
        assertTrue(text(card, R.id.textView_DownloadStatus).startsWith(activity.getString(R.string.downloading_data_log) + " ..."));
        assertEquals(activity.getString(R.string.downloading_data_log) + " - DMM-1-Data log",
                notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(30, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.idle(1000);

        SQLiteDAO.RecordInfo record = dao.getRecordLists(-1).get(0);
        assertEquals("DMM-1-Data log", record.mName);
        assertEquals(SQLiteDAO.LIST_TYPE_DMM_DATA_LOG, record.mType);
        assertEquals(5, record.mTimeOffset);
        assertEquals(list(values(30)), stored(record.mID));
        assertEquals(activity.getString(R.string.download_completely), shadowOf(dialog()).getMessage().toString());
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("30 / 30"));

        // A new live value shows that polling resumes after the download: 2222 appears as "DC V
        // 2.222 V".
        meter.reading = 2222;
        host.idle(300);
        assertFalse(card.isDownloadMode());
        assertEquals("DC V 2.222 V", reading(card));

        // A second download named Shelf gets its own notification, found through the newest
        // record's id.
        cardMenu(card, R.string.download_data_log);
        ok("Shelf");
        host.idle(250);
        assertEquals(activity.getString(R.string.downloading_data_log) + " - Shelf",
                newest().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dataLogFromTheSearchList506BConnectsFirst() {
        StandInMeter meter = new StandInMeter("DMM-6", "00:00:00:00:01:02");
        meter.modelId = 6;
        meter.storeDataLog(2, values(25));
        // The instrument is stored as supported beforehand, so it appears in the search list,
        // where the download is chosen; the meter is connected first and its card must exist
        // afterwards.
        dao.addInstrument(meter.address, "DMM-6", 6, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
        meter.enterRange();
        MainActivity activity = host.launch();
        host.idle(1000);

        tapRow((ListView) activity.findViewById(R.id.listView), android.R.id.text1, "DMM-6");
        choose(activity, R.string.download_data_log);
        assertEquals("DMM-6-Data log", ok("Bench log"));
        host.idle(2000);

        SQLiteDAO.RecordInfo record = dao.getRecordLists(-1).get(0);
        assertEquals("Bench log", record.mName);
        assertEquals(2, record.mTimeOffset);
        assertEquals(list(values(25)), stored(record.mID));
        assertNotNull(card(activity, meter.address));
    }

    @Test
    public void emptyMemoryTellsSoAndKeepsNoRecord() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:03");
        MainActivity activity = connect(host, meter);
        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(1000);

        // Without storeDataLog the memory is empty: a toast appears, no record is kept, and the
        // card shows the meter's default reading 12345 as "DC V 12.345 V".
        assertEquals(activity.getString(R.string.no_recording_download_process_is_terminated), ShadowToast.getTextOfLatestToast());
        assertNull(dao.getRecordLists(-1));
        assertEquals("DC V 12.345 V", reading(card(activity, meter.address)));
    }

    @Test
    public void meterLostDuringTheDownloadKeepsNoEmptyRecord() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:04");
        meter.storeDataLog(1, values(30));
        MainActivity activity = connect(host, meter);
        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        // Lost after the header's answer, before any reading came.
        while (eepromReads(meter) < 2) {
            host.idle(10);
        }
        assertNotNull(dao.getRecordLists(-1));
        meter.dropConnection();
        host.idle(100);

        assertNull(dao.getRecordLists(-1));
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).endsWith(activity.getString(R.string.the_instrument_disconnected)));
        assertEquals(activity.getString(R.string.the_instrument_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSave506BIsStoredWithoutTimeOffset() {
        StandInMeter meter = new StandInMeter("DMM-6", "00:00:00:00:01:05");
        // With modelId 0x600 and an auto save memory, the record is stored as an auto save with
        // time offset 0.
        meter.modelId = 0x600;
        meter.storeAutoSave(values(14));
        MainActivity activity = connect(host, meter);
        downloadFromCard(activity, meter, R.string.download_auto_save, "DMM-6-Auto save");
        host.idle(1000);

        SQLiteDAO.RecordInfo record = dao.getRecordLists(-1).get(0);
        assertEquals(SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE, record.mType);
        assertEquals(0, record.mTimeOffset);
        assertEquals(list(values(14)), stored(record.mID));
        assertEquals(activity.getString(R.string.download_completely), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void stopDownloadingFromTheCardAndFromTheNotification() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:06");
        meter.storeDataLog(1, values(3));
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);
        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(1000);
        // After a first short download finishes, 3000 readings make the next one still run after a
        // second, so it can be stopped midway.
        meter.storeDataLog(1, values(3000));

        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(1000);
        assertTrue(card.isDownloadMode());
        // The first action of the download's notification stops it; the stored count must then
        // stay the same for another second.
        host.fire(newest().actions[0].actionIntent);
        host.idle(500);
        assertFalse(card.isDownloadMode());
        assertEquals("DC V 12.345 V", reading(card));
        int stored = stored(dao.getRecordLists(-1).get(0).mID).size();
        host.idle(1000);
        assertEquals(stored, stored(dao.getRecordLists(-1).get(0).mID).size());

        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(1000);
        cardMenu(card, R.string.stop_downloading);
        host.idle(500);
        assertEquals("DC V 12.345 V", reading(card));
        // Stopping from the card menu also cancels the download's notification.
        assertNull(newest());
    }

    @Test
    public void recordByAppStoresTheReadingEverySecondWithFlashingIconAndNotification() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:07");
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);

        cardMenu(card, R.string.start_to_record);
        assertEquals("DMM-1-Recorded by app", ok("Bench"));
        // The icon's visibility must change within 500 ms. After about 5 s in all, five readings
        // at one-second offsets are stored, the first being the meter's default 12345.
        host.idle(50);
        assertEquals(activity.getString(R.string.recording_readings) + " - Bench",
                notification().extras.getString(Notification.EXTRA_TITLE));
        View icon = card.getView().findViewById(R.id.recordingImage);
        int shown = icon.getVisibility();
        host.idle(500);
        assertNotEquals(shown, icon.getVisibility());
        host.idle(4500);

        SQLiteDAO.RecordInfo record = dao.getRecordLists(-1).get(0);
        assertEquals("Bench", record.mName);
        assertEquals(SQLiteDAO.LIST_TYPE_APP_RECORDED, record.mType);
        assertEquals(1, record.mTimeOffset);
        assertEquals(5, stored(record.mID).size());
        assertEquals(12345, (int) stored(record.mID).get(0));
    }

    /**
     * 1500 ms lets at least one reading be stored and the notification be posted; returns the id
     * of the new record.
     */
    private long startRecording(DMMFragment card) {
        cardMenu(card, R.string.start_to_record);
        ok(null);
        host.idle(1500);
        assertNotNull(notification());
        return dao.getRecordLists(-1).get(0).mID;
    }

    /**
     * The count must not grow over 2 more seconds, and no notification may remain.
     */
    private void assertStopped(long id) {
        int count = stored(id).size();
        host.idle(2000);
        assertEquals(count, stored(id).size());
        assertNull(notification());
    }

    @Test
    public void recordingStopsFromTheMenuTheNotificationAFunctionChangeAndADisconnection() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:08");
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);

        long id = startRecording(card);
        cardMenu(card, R.string.stop_recording);
        assertStopped(id);

        id = startRecording(card);
        host.fire(notification().actions[0].actionIntent);
        assertStopped(id);
        assertEquals(View.INVISIBLE, card.getView().findViewById(R.id.recordingImage).getVisibility());

        id = startRecording(card);
        // Switching the meter to another function must also end the recording.
        meter.function = 1;
        assertStopped(id);

        id = startRecording(card);
        // A lost connection stops the recording and removes the meter's card.
        meter.dropConnection();
        assertStopped(id);
        assertNull(card(activity, meter.address));
    }

    @Test
    public void downloadAfterReopeningTheAppStopsItsRecordingAndKeepsTheReadings() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:0B");
        meter.storeDataLog(1, values(30));
        meter.enterRange();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle(1000);
        tapRow((ListView) first.get().findViewById(R.id.listView), android.R.id.text1, "DMM-1");
        host.idle(1000);
        long recording = startRecording(card(first.get(), meter.address));
        // The recording starts under the first MainActivity, which is then destroyed; the download
        // under the new one must stop it, so its count stays the same while the download's own
        // notification exists.
        first.get().finish();
        first.pause().stop().destroy();
        MainActivity again = host.launch();
        host.idle(1000);

        downloadFromCard(again, meter, R.string.download_data_log, "DMM-1-Data log");
        host.idle(1000);
        long download = dao.getRecordLists(-1).get(0).mID;
        assertEquals(list(values(30)), stored(download));
        assertNotNull(shadowOf(notifications).getNotification((int) download));
        int count = stored(recording).size();
        host.idle(2000);
        assertEquals(count, stored(recording).size());
    }

    @Test
    public void disconnectingFromTheCardAsADownloadIsAskedForKeepsNoRecord() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:0A");
        meter.storeDataLog(1, values(30));
        MainActivity activity = connect(host, meter);
        downloadFromCard(activity, meter, R.string.download_data_log, "DMM-1-Data log");
        // Disconnect is chosen before any idle lets the download start, so the meter ends
        // disconnected and no record is kept.
        cardMenu(card(activity, meter.address), R.string.disconnect);
        host.idle(500);

        assertFalse(meter.isConnected());
        assertNull(dao.getRecordLists(-1));
    }

    @Test
    public void bluetoothNameIsSentAfterNotificationsAreOffAndStopGettingReadingEndsPolling() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:01:09");
        MainActivity activity = connect(host, meter);
        Instrument_FragController controller = activity.getDMM_FragController();

        // After 300 ms for commands already underway, no further command may arrive within a
        // second.
        controller.stopGettingReading(meter.address);
        host.idle(300);
        int commands = meter.commands.size();
        host.idle(1000);
        assertEquals(commands, meter.commands.size());

        controller.setBluetoothDeviceName(meter.address, "Bench-2");
        host.idle(100);
        byte[] rename = meter.commands.get(meter.commands.size() - 1);
        // The rename command must start with 0x87, with the name in its bytes from index 2. It
        // renames the meter itself, and no instrument row is written for the address.
        assertEquals((byte) 0x87, rename[0]);
        assertEquals("Bench-2", new String(rename, 2, rename.length - 2));
        assertEquals("Bench-2", meter.getName());
        assertNull(dao.getInstruments(meter.address));
    }
}
