// Stand-in for the host part of Android that Robolectric leaves out, and the start command; see README.
package com.sylavo.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.app.appaconnect.MainActivity;
import com.sylavo.app.appaconnect.R;
import com.sylavo.app.appaconnect.SQLiteHelper;
import com.sylavo.lib.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the host's part that Android does and Robolectric leaves out: Bluetooth switched on
 * with the LE feature, one BLEService that binding returns, and the service's onStartCommand for
 * the intents of startService and of the notifications' PendingIntent.getService actions.
 *
 * Its test is the README's start command (mvn -q test -Dtest=AppHost): the app with one stand-in
 * meter in range, printing what the main screen shows. It is no test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BLEService service = Robolectric.setupService(BLEService.class);

    public AppHost() {
        // A new process: the database a former run left open in the app's static is closed.
        SQLiteHelper.getDatabase(app).close();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.onBind(new Intent(app, BLEService.class)));
    }

    public MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /** Runs the host's clock on by ms, handing the service what was started on the way. */
    public void idle(long ms) {
        do {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Android gives each start its own startId, counting up from 1; here every intent
                // gets flags 0 and startId 0, and none reaches the service until idle runs.
                service.onStartCommand(started, 0, 0);
            }
            long step = Math.min(ms, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ms -= step;
        } while (ms > 0);
    }

    /** A tap on a notification's action that starts the service. */
    public void fire(PendingIntent action) {
        // A real tap goes through the system's service start; here the saved intent goes straight
        // to onStartCommand, again with startId 0.
        service.onStartCommand(shadowOf(action).getSavedIntent(), 0, 0);
        idle(0);
    }

    @Test
    public void start() {
        StandInMeter meter = new StandInMeter("DMM-1", "00:11:22:33:44:55");
        meter.enterRange();
        MainActivity activity = launch();
        idle(7000);

        System.out.println("Main screen: " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ListAdapter found = list.getAdapter();
        System.out.println("Search list (" + found.getCount() + "):");
        for (int i = 0; i < found.getCount(); i++) {
            TextView row = (TextView) found.getView(i, null, list).findViewById(android.R.id.text1);
            System.out.println("  " + row.getText());
        }
    }
}
