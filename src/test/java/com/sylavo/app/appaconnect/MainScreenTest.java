/*
 * Drives MainActivity under Robolectric with StandInMeter objects and checks what a user sees and
 * can do. The checks cover the toolbar, drawer and search list, the Bluetooth enable request,
 * connecting from the list, cards with live readings and trend, harmonics, disconnecting, refused
 * or silent meters, auto reconnection and cards put back from the service. Each test instance gets
 * a fresh AppHost and a SQLiteDAO on its application, so meters can be stored before launch and
 * checked after. Each test follows one order: put meters in range or set their fields, launch or
 * act, call host.idle, then read the screen through the Screens helpers.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.sylavo.app.appaconnect.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 1-5, 13-17: the main screen with stand-in meters. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The tests query the shadows on host.app and host.adapter, so every check looks at this
     * host's application and Bluetooth adapter.
     */
    private final AppHost host = new AppHost();
    /**
     * Stores instruments before launch so the app finds them, and reads back what the app stored
     * after a connection.
     */
    private final SQLiteDAO dao = new SQLiteDAO(host.app);

    /**
     * The tests expect this action while a card is connected and expect it gone once no card is
     * left.
     */
    private boolean disconnectAllOffered(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_disconnect_all) != null;
    }

    @Test
    public void startShowsToolbarDrawerSearchAndScans() {
        MainActivity activity = host.launch();

        assertNotNull(activity.findViewById(R.id.toolbar));
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        assertNotNull(drawer.getMenu().findItem(R.id.nav_instruments));
        assertNotNull(drawer.getMenu().findItem(R.id.nav_recordinglist));
        assertNotNull(drawer.getMenu().findItem(R.id.nav_settings));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(activity.findViewById(R.id.listView).isShown());
        // One bound service connection and a registered LE scan callback show that launch bound
        // the service and started scanning.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());

        // getNextStartedActivity consumes each intent, so the second check sees only the settings
        // screen start.
        drawer.getMenu().performIdentifierAction(R.id.nav_recordinglist, 0);
        assertEquals(RecordingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffRefusedClosesTheApp() {
        // With the adapter off before launch, the screen is expected to send ACTION_REQUEST_ENABLE
        // instead of scanning.
        shadowOf(host.adapter).setEnabled(false);
        MainActivity activity = host.launch();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the request must show the please-turn-on toast and finish the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.please_turn_on_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAcceptedStartsScanning() {
        shadowOf(host.adapter).setEnabled(false);
        MainActivity activity = host.launch();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The adapter is switched on before RESULT_OK arrives, so the scan started on that result
        // finds it enabled.
        shadowOf(host.adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchListsStoredSupportedFirstLeavesOutUnsupportedAndDropsMetersGone() {
        // Three meters: one never stored, one stored as supported under another name, and one
        // stored as not supported.
        StandInMeter unknown = new StandInMeter("New meter", "00:00:00:00:00:01");
        StandInMeter supported = new StandInMeter("Bench meter", "00:00:00:00:00:02");
        StandInMeter unsupported = new StandInMeter("Headset", "00:00:00:00:00:03");
        dao.addInstrument(supported.address, "My bench meter", 2, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
        dao.addInstrument(unsupported.address, "Headset", 0, SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED);
        // Only the unknown meter is in range at launch; the other two appear after the first
        // second of idling.
        unknown.enterRange();
        MainActivity activity = host.launch();
        host.idle(1000);
        supported.enterRange();
        unsupported.enterRange();
        host.idle(3000);

        // The stored supported meter comes first under its stored name although it appeared later,
        // the unknown meter follows, and the not-supported headset is left out.
        assertEquals(Arrays.asList("My bench meter", "New meter"), searchList(activity));

        // Once the unknown meter leaves range, six seconds of idling are expected to drop it from
        // the list.
        unknown.leaveRange();
        host.idle(6000);
        assertEquals(Collections.singletonList("My bench meter"), searchList(activity));

        // The floating button empties the list at once; two seconds later the meter still in range
        // is listed again.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Collections.emptyList(), searchList(activity));
        host.idle(2000);
        assertEquals(Collections.singletonList("My bench meter"), searchList(activity));
    }

    @Test
    public void connectShowsCardStoresMeterAndOffersDisconnectAll() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:11");
        MainActivity activity = connect(host, meter);

        // Cards are found by meter address and show the advertised name; connecting stores the
        // meter once as supported, hides the search list and adds disconnect-all.
        assertEquals("DMM-1", text(card(activity, meter.address), R.id.textView_DmmName));
        SQLiteDAO.Instrument[] stored = dao.getInstruments(meter.address);
        assertEquals(1, stored.length);
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED, stored[0].mStatus);
        assertFalse(activity.findViewById(R.id.listView).isShown());
        assertTrue(disconnectAllOffered(activity));
    }

    @Test
    public void storedMeterOffersConnectAndDownloads() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:12");
        // Because this meter is stored before launch, tapping its row opens a list dialog instead
        // of connecting straight away.
        dao.addInstrument(meter.address, "DMM-1", 2, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
        meter.enterRange();
        MainActivity activity = host.launch();
        host.idle(1000);

        tapRow((ListView) activity.findViewById(R.id.listView), android.R.id.text1, "DMM-1");
        // The dialog entries are expected in this order: connect, download data log, download auto
        // save.
        assertEquals(Arrays.asList(activity.getString(R.string.connect_device), activity.getString(R.string.download_data_log),
                activity.getString(R.string.download_auto_save)), items());
        choose(activity, R.string.connect_device);
        host.idle(1000);
        assertNotNull(card(activity, meter.address));
    }

    @Test
    public void failedConnectionShowsTheDialogAlsoAfterTheScreenIsRecreated() {
        // The screen is recreated before connecting, so the failure dialog must be built on the
        // new instance from controller.get().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        MainActivity activity = controller.get();
        // The address is not valid, so the connection fails and the dialog is expected after
        // idling.
        activity.getDMM_FragController().connectDMM(new DeviceInformation("Broken", "not an address"), false);
        host.idle(500);

        AlertDialog dialog = dialog();
        // The dialog's base context must be the live activity, its title the device name and its
        // message the failure text.
        assertSame(activity, ((android.content.ContextWrapper) dialog.getContext()).getBaseContext());
        assertTrue(dialog.isShowing());
        assertEquals("Broken", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.fail_to_connect_to_device), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void liveReadingsShowFunctionValueUnitWordsAndSlideTheTrend() throws Exception {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:13");
        MainActivity activity = connect(host, meter);
        DMMFragment card = card(activity, meter.address);
        // reading() joins function, value and unit with spaces, so this is the meter's first
        // reading as the card shows it.
        assertEquals("DC V 12.345 V", reading(card));

        // A new raw reading of 12000 is expected as 12.000 after one 300 ms idle.
        meter.reading = 12000;
        host.idle(300);
        assertEquals("DC V 12.000 V", reading(card));
        List<Float> trend = trend(card, "mYSeries");
        // The trend holds 71 points; the new value sits at index 70 while index 0 still holds the
        // first reading, so each reading slides the series by one.
        assertEquals(71, trend.size());
        assertEquals(12.0f, trend.get(70), 0.0001f);
        assertEquals(12.345f, trend.get(0), 0.0001f);

        // Overload shows OL in place of the number, keeping function and unit.
        meter.overload = true;
        host.idle(300);
        assertEquals("DC V OL V", reading(card));
        meter.overload = false;
        // The card is expected to show this raw value as the word Pass.
        meter.reading = 0x700000 + 28;
        host.idle(300);
        assertEquals("DC V Pass V", reading(card));
        // A setup reading blanks function and unit, so reading() gives an empty string, a space,
        // Setup, a space and another empty string.
        meter.readingType = ReadingInfo.TYPE_SETUP;
        host.idle(300);
        assertEquals(" Setup ", reading(card));
        // Reset so the next change is read as a normal reading again.
        meter.readingType = 0;

        // Function, unit, reading and scale change together: 470 with scale 1 is expected as 47.0
        // kΩ, and all 71 trend points become 47.0 instead of sliding.
        meter.function = 5;
        meter.unit = 12;
        meter.reading = 470;
        meter.scale = 1;
        host.idle(300);
        assertEquals("Resistance 47.0 kΩ", reading(card));
        assertEquals(Collections.nCopies(71, 47.0f), trend(card, "mYSeries"));
    }

    @Test
    public void harmonicsShowThdAndOrdersThenTheErrorReturnsToReadings() throws Exception {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:14");
        // Function 57 is shown as Harmonics; entry 0 is the base the others are measured against,
        // and entries 3 and 5 carry 30 and 40.
        meter.function = 57;
        meter.harmonics[0] = 1000;
        meter.harmonics[3] = 30;
        meter.harmonics[5] = 40;
        MainActivity activity = connect(host, meter);
        host.idle(500);
        DMMFragment card = card(activity, meter.address);

        // Traced: the root of 30 squared plus 40 squared is 50, and 50 over 1000 gives 5.0 %; the
        // bars hold 25 entries, entry 0 at 100 and entry 5 at 40 over 1000, which is 4.
        assertEquals("Harmonics 5.0 %", reading(card));
        assertEquals(25, trend(card, "mXSeries").size());
        assertEquals(100f, trend(card, "mYSeries").get(0), 0.001f);
        assertEquals(4f, trend(card, "mYSeries").get(5), 0.001f);

        // Back on a plain function the card shows the reading again and the trend returns to 71
        // points.
        meter.function = 2;
        host.idle(500);
        assertEquals("DC V 12.345 V", reading(card));
        assertEquals(71, trend(card, "mXSeries").size());
    }

    @Test
    public void disconnectOneFromTheCardAndAllFromTheToolbar() {
        StandInMeter first = new StandInMeter("DMM-1", "00:00:00:00:00:15");
        StandInMeter second = new StandInMeter("DMM-2", "00:00:00:00:00:16");
        MainActivity activity = connect(host, first);
        // Disconnecting from the card's more menu removes the card and drops the link; with no
        // card left, disconnect-all goes too.
        cardMenu(card(activity, first.address), R.string.disconnect);
        host.idle(500);
        assertNull(card(activity, first.address));
        assertFalse(first.isConnected());
        assertFalse(disconnectAllOffered(activity));

        // DMM-1 is now stored, so its row asks for connect, while the unknown DMM-2 connects on a
        // tap.
        first.enterRange();
        second.enterRange();
        activity.findViewById(R.id.fab).performClick();
        host.idle(2500);
        tapRow((ListView) activity.findViewById(R.id.listView), android.R.id.text1, "DMM-1");
        choose(activity, R.string.connect_device);
        host.idle(500);
        // A second scan after the first connection lists DMM-2, so two cards are open at once.
        activity.findViewById(R.id.fab).performClick();
        host.idle(2500);
        tapRow((ListView) activity.findViewById(R.id.listView), android.R.id.text1, "DMM-2");
        host.idle(500);
        assertNotNull(card(activity, first.address));
        assertNotNull(card(activity, second.address));

        // Disconnect-all from the toolbar removes both cards and then its own menu entry.
        shadowOf(activity).clickMenuItem(R.id.action_disconnect_all);
        host.idle(500);
        assertNull(card(activity, first.address));
        assertNull(card(activity, second.address));
        assertFalse(disconnectAllOffered(activity));
    }

    @Test
    public void meterWithoutTheServiceIsNotSupportedAndLeftOut() {
        StandInMeter headset = new StandInMeter("Headset", "00:00:00:00:00:17");
        // Without the meter service the app is expected to refuse this device.
        headset.hasMeterService = false;
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:18");
        MainActivity activity = connect(host, headset);

        // A refusal shows the not-supported toast, stores the device as not supported, drops the
        // link and adds no card.
        assertEquals(activity.getString(R.string.this_device_is_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_NOT_SUPPORTED, dao.getInstruments(headset.address)[0].mStatus);
        assertFalse(headset.isConnected());
        assertNull(card(activity, headset.address));

        // The headset is still in range, but the new scan lists only DMM-1 because the headset is
        // stored as not supported.
        meter.enterRange();
        activity.findViewById(R.id.fab).performClick();
        host.idle(2500);
        assertEquals(Collections.singletonList("DMM-1"), searchList(activity));
    }

    @Test
    public void meterThatStopsAnsweringIsDisconnected() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:19");
        MainActivity activity = connect(host, meter);
        // After the meter stops answering, the card is expected to survive the first 1.5 s and be
        // gone, with the link down, by 3 s.
        meter.answering = false;
        host.idle(1500);
        assertNotNull(card(activity, meter.address));
        host.idle(1500);
        assertNull(card(activity, meter.address));
        assertFalse(meter.isConnected());
    }

    @Test
    public void autoReconnectionConnectsTheFirstSupportedMeter() {
        // Reconnection is switched on before launch, with one stored supported meter already in
        // range.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(SystemReference.PREF_RECONNECTION, true).commit();
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:1A");
        dao.addInstrument(meter.address, "DMM-1", 2, SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED);
        meter.enterRange();
        MainActivity activity = host.launch();
        // There is no card at launch; within three seconds of idling the stored meter is expected
        // connected without a tap.
        assertNull(card(activity, meter.address));
        host.idle(3000);
        assertNotNull(card(activity, meter.address));
        assertTrue(meter.isConnected());
    }

    @Test
    public void meterTheServiceStillHoldsIsPutBackOnScreen() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:00:00:00:00:1B");
        // The meter gets a data log of 3000 entries, and the card is later expected still in
        // download mode.
        meter.storeDataLog(1, new int[3000]);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        meter.enterRange();
        host.idle(1000);
        tapRow((ListView) first.get().findViewById(R.id.listView), android.R.id.text1, "DMM-1");
        host.idle(1000);
        // Starts a data log download from the card and accepts the name dialog with its default
        // name.
        cardMenu(card(first.get(), meter.address), R.string.download_data_log);
        ok(null);
        host.idle(500);
        // Finishing and destroying the first activity must leave the meter connected.
        first.get().finish();
        first.pause().stop().destroy();
        host.idle(500);
        assertTrue(meter.isConnected());

        // A new launch is expected to put the held meter back on screen as a card still in
        // download mode.
        MainActivity again = host.launch();
        host.idle(500);
        assertNotNull(card(again, meter.address));
        assertTrue(card(again, meter.address).isDownloadMode());
    }
}
