/*
 * Works on SearchBLEFragment.LeDeviceListAdapter directly. Supported devices go ahead of the
 * others, and restartListInstrument followed by clearInstrumentFoundPrevious drops devices not
 * added again since the restart. removeDevice drops a device by address, and
 * DeviceInformation.equals compares name and address only.
 */
package com.sylavo.app.appaconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Rules of the search list: supported meters first, and the marks that drop meters not seen again. */
@RunWith(RobolectricTestRunner.class)
public class SearchListTest {

    /**
     * Collects deviceName in the adapter's order.
     */
    private static List<String> names(SearchBLEFragment.LeDeviceListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getDevice(i).deviceName);
        }
        return names;
    }

    @Test
    public void supportedFirstAndOnlyMetersSeenSinceTheRestartStay() {
        SearchBLEFragment.LeDeviceListAdapter adapter =
                new SearchBLEFragment.LeDeviceListAdapter(RuntimeEnvironment.getApplication());
        // An empty adapter answers null for position 0 rather than throwing.
        assertNull(adapter.getDevice(0));
        DeviceInformation supported = new DeviceInformation("Bench", "00:00:00:00:04:02");
        supported.mState = DeviceInformation.STATE_SUPPORTED;
        adapter.addDevice(new DeviceInformation("New", "00:00:00:00:04:01"));
        adapter.addDevice(supported);
        adapter.addDevice(new DeviceInformation("Other", "00:00:00:00:04:03"));
        // Bench is added second but listed first because its state is supported; the others keep
        // the order they were added in.
        assertEquals(Arrays.asList("Bench", "New", "Other"), names(adapter));

        // After the restart only addresses 04:03 and 04:02 are added again, so the clear drops
        // New, and 04:03 keeps its first name, Other.
        adapter.restartListInstrument();
        adapter.addDevice(new DeviceInformation("Other again", "00:00:00:00:04:03"));
        adapter.addDevice(new DeviceInformation("Bench", "00:00:00:00:04:02"));
        adapter.clearInstrumentFoundPrevious();
        assertEquals(Arrays.asList("Bench", "Other"), names(adapter));
        // A second clear with no restart is expected to drop nothing.
        adapter.clearInstrumentFoundPrevious();
        assertEquals(Arrays.asList("Bench", "Other"), names(adapter));

        adapter.removeDevice("00:00:00:00:04:02");
        assertEquals(Arrays.asList("Other"), names(adapter));
    }

    @Test
    public void deviceInformationIsEqualByNameAndAddressOnly() {
        DeviceInformation a = new DeviceInformation("Bench", "00:00:00:00:04:02");
        DeviceInformation b = new DeviceInformation(a);
        // Only mState differs, and equality ignores it; a change of name or of address breaks it.
        b.mState = DeviceInformation.STATE_NO_SUPPORT;
        assertTrue(a.equals(b));
        assertFalse(a.equals(new DeviceInformation("Bench 2", "00:00:00:00:04:02")));
        assertFalse(a.equals(new DeviceInformation("Bench", "00:00:00:00:04:03")));
        assertFalse(a.equals(null));
        // A null name on the left gives false rather than an exception.
        assertFalse(new DeviceInformation(null, "00:00:00:00:04:02").equals(a));
    }
}
