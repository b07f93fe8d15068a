/*
 * Hosts the app's main screen with a toolbar and a navigation drawer, and hands the screen's work
 * to a FragmentController. The settings and recording-list items start their own activities. Other
 * items go to switchFragmentController(), which replaces the controller when the item changes and
 * builds one only for the instruments item. Lifecycle, menu and activity-result callbacks are
 * forwarded to the current controller. Saved state keeps the BLE flag and the selected item, so
 * the same controller comes back after recreation.
 */
package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String VAR_BLE_AVAILABLE = "BLE_Available";
    private static final String VAR_SELECTED_NAVIGATION_ITEM_ID = "NavigationItemID";
    private static final String TAG = MainActivity.class.getSimpleName();

    private SQLiteDAO mSQLiteDAO;
    private boolean mBLEAvailable = false;
    private FragmentController mFragController;
    private int mSelectedNavigationItemID = R.id.nav_instruments;
    private boolean mActivityReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain set to false, the defaults are applied only if they have not been applied
        // before, so saved user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());

        // BLE support is checked on a fresh start. After recreation, the stored flag and drawer
        // item are reused.
        if (savedInstanceState == null) {
            mBLEAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            mBLEAvailable = savedInstanceState.getBoolean(VAR_BLE_AVAILABLE);
            mSelectedNavigationItemID = savedInstanceState.getInt(VAR_SELECTED_NAVIGATION_ITEM_ID);
        }
        // Passing savedInstanceState lets a controller rebuilt for the restored item read back the
        // state it wrote into the same Bundle in onSaveInstanceState.
        if (mFragController == null) {
            switchFragmentController(mSelectedNavigationItemID, savedInstanceState);
        } else {
            mFragController.onCreate(savedInstanceState, this, mSQLiteDAO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, a controller created by a drawer selection gets onResume() at once in
        // switchFragmentController(). A controller created before the first resume gets it from
        // the call below instead.
        mActivityReady = true;
        if (mFragController != null) {
            mFragController.onResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mFragController != null) {
            mFragController.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy() runs only when the activity is really finishing, not when it is destroyed for
        // recreation such as rotation.
        if ((mFragController != null) && isFinishing()) {
            mFragController.Destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes into the same Bundle as the activity, so its keys must not collide
        // with VAR_BLE_AVAILABLE or VAR_SELECTED_NAVIGATION_ITEM_ID.
        if (mFragController != null) {
            mFragController.onSaveInstanceState(outState);
        }
        outState.putBoolean(VAR_BLE_AVAILABLE, mBLEAvailable);
        outState.putInt(VAR_SELECTED_NAVIGATION_ITEM_ID, mSelectedNavigationItemID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without a controller this returns false, so no options menu is shown.
        return (mFragController != null) && mFragController.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (mFragController != null) ? mFragController.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to an Instrument_FragController. Every other case takes the default
        // handling.
        if ((mFragController == null) || !(mFragController instanceof Instrument_FragController)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            mFragController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Instrument_FragController getDMM_FragController() {
        // Returns null when there is no controller or the current one is of another type.
        return (mFragController instanceof Instrument_FragController) ? (Instrument_FragController) mFragController : null;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if ((drawer != null) && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Settings and the recording list open on top of this activity and leave the current
        // controller and selected item as they are.
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_recordinglist) {
            Intent intent = new Intent(this, RecordingActivity.class);
            startActivity(intent);
        } else {
            switchFragmentController(id, null);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void switchFragmentController(int selectedNavigationItemID, Bundle savedInstanceState) {
        // The old controller is stopped and destroyed only when the item changes. Choosing the
        // instruments item twice keeps the first Instrument_FragController running.
        if ((mSelectedNavigationItemID != selectedNavigationItemID) && (mFragController != null)) {
            mFragController.onStop();
            mFragController.Destroy();
            mFragController = null;
        }

        mSelectedNavigationItemID = selectedNavigationItemID;
        if (mFragController == null) {
            // Only the instruments item builds a controller. Any other ID leaves mFragController
            // null, which leaves the options menu empty.
            if (selectedNavigationItemID == R.id.nav_instruments) {
                mFragController = new Instrument_FragController();
                mFragController.onCreate(savedInstanceState, this, mSQLiteDAO);
                if (mActivityReady) {
                    mFragController.onResume(this);
                }
            }
            // Rebuilds the options menu after a controller was created or cleared.
            invalidateOptionsMenu();
        }
    }
}
