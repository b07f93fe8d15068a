/*
 * Hosts the recording list and the readings view, and carries out the record actions those
 * fragments request against one SQLiteDAO. onCreate adds RecordListFragment only on a fresh start,
 * since a restored activity gets its fragments back from the FragmentManager under the same tags.
 * showRecords hides the list and adds RecordsFragment in a transaction on the back stack, so Back
 * returns to the list, and deleting all recordings pops that entry and refreshes the list. The
 * options menu is rebuilt after deletions because whether it is inflated depends on the database
 * returning a record list.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class RecordingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, RecordListFragment.OnRecordListFragmentInteractionListener, RecordsFragment.OnRecordsFragmentInteractionListener {

    /**
     * Tags let later calls find the current fragment instances with findFragmentByTag instead of
     * keeping references that would go stale after recreation.
     */
    private static final String TAG_RECORD_LIST_FRAGMENT = RecordListFragment.class.getSimpleName();
    private static final String TAG_RECORDS_FRAGMENT = RecordsFragment.class.getSimpleName();
    /**
     * Name of the back stack entry pushed by showRecords; popping it inclusively reverses that
     * transaction's hide and add.
     */
    private static final String BACK_STACK_SHOW_RECORDS = "ShowRecordsFragment";

    /**
     * Created in onCreate and used by every callback below, so those callbacks rely on onCreate
     * having run first.
     */
    private SQLiteDAO mSQLiteDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSQLiteDAO = new SQLiteDAO(getApplicationContext());

        FragmentManager fm = getFragmentManager();
        // Only on a fresh start; after recreation the FragmentManager restores the list fragment
        // itself, and adding it here too would stack a second copy.
        if (savedInstanceState == null) {
            RecordListFragment fragment_RecordList = new RecordListFragment();
            fm.beginTransaction()
                    .add(R.id.content_recording, fragment_RecordList, TAG_RECORD_LIST_FRAGMENT)
                    .commit();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of the app's posted notifications whenever this screen is created.
        notificationManager.cancelAll();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does default handling run,
        // which pops the readings view off the back stack or finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false, showing no menu, while the DAO does not exist; the delete-all menu is
        // inflated only when getRecordLists returns a non-null list.
        boolean returnValue = false;
        if (mSQLiteDAO != null) {
            ArrayList<SQLiteDAO.RecordInfo> recordInfo = mSQLiteDAO.getRecordLists(-1);
            if (recordInfo != null) {
                getMenuInflater().inflate(R.menu.menu_recordinglist, menu);
            }
            returnValue = true;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_delete_all_recordings:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_all_recordings))
                        .setMessage(getString(R.string.warning_delete_all_recordings))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSQLiteDAO.removeAllRecord();

                                FragmentManager fm = getFragmentManager();
                                RecordListFragment fragment_RecordList = (RecordListFragment) fm.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
                                RecordsFragment fragment_Records = (RecordsFragment) fm.findFragmentByTag(TAG_RECORDS_FRAGMENT);
                                // When the readings view is open it is removed and the list shown
                                // again, and its back stack entry is popped so Back no longer
                                // refers to that transaction.
                                if (fragment_Records != null) {
                                    fm.beginTransaction().remove(fragment_Records).show(fragment_RecordList).commit();
                                    fm.popBackStack(BACK_STACK_SHOW_RECORDS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                fragment_RecordList.updateRecordInformations();
                                // Rebuilds the options menu, which queries the database again to
                                // decide whether delete-all is still offered.
                                RecordingActivity.this.invalidateOptionsMenu();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                // Returning true marks the item handled so the superclass does not process it.
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item ID is read but not used; every drawer choice just closes the drawer and reports
        // the selection as handled.
        item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public ArrayList<SQLiteDAO.RecordInfo> getRecordInformations() {
        // Passes the same -1 argument that onCreateOptionsMenu uses; the list fragment turns a
        // null result into an empty list.
        return mSQLiteDAO.getRecordLists(-1);
    }

    @Override
    public void showRecords(long id, int timeOffset) {
        // Reuses a RecordsFragment found by tag when there is one; otherwise a new one is added in
        // a single transaction that also hides the list and is recorded on the back stack, so Back
        // reverses both steps.
        FragmentManager fm = getFragmentManager();
        RecordListFragment fragment_RecordList = (RecordListFragment) fm.findFragmentByTag(TAG_RECORD_LIST_FRAGMENT);
        RecordsFragment fragment_Records = (RecordsFragment) fm.findFragmentByTag(TAG_RECORDS_FRAGMENT);

        if (fragment_Records == null) {
            fragment_Records = RecordsFragment.newInstance(id, timeOffset);
        } else {
            // setRecordListID reloads only when the ID differs, so choosing the recording already
            // on screen changes nothing.
            fragment_Records.setRecordListID(id, timeOffset);
            // Already on screen over the hidden list, so it is not added a second time.
            if (fragment_Records.isAdded())
                return;
        }

        fm.beginTransaction()
                .hide(fragment_RecordList)
                .add(R.id.content_recording, fragment_Records, TAG_RECORDS_FRAGMENT)
                .addToBackStack(BACK_STACK_SHOW_RECORDS)
                .commit();
    }

    @Override
    public void renameRecord(long id, String new_name) {
        // Only the database changes here; the list fragment updates its own adapter row after this
        // call.
        mSQLiteDAO.updateRecordName(id, new_name);
    }

    @Override
    public void removeRecord(long id) {
        mSQLiteDAO.removeRecord(id);
        // Rebuilds the menu, whose contents depend on the database query run in
        // onCreateOptionsMenu.
        invalidateOptionsMenu();
    }

    @Override
    public void saveRecordsToExternal_CSVfile(long id) {
        // Writes the record's CSV into a folder named by app_dir at the external storage root. If
        // the storage check or folder creation fails, nothing is written; write errors are only
        // printed.
        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, id, this);

        File rootDir = Environment.getExternalStorageDirectory();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && rootDir.canWrite()) {
            File fileDir = new File(rootDir.getAbsolutePath() + File.separator + getString(R.string.app_dir));
            // exists() is checked first because mkdirs returns false for a folder that is already
            // there.
            if (fileDir.exists() || fileDir.mkdirs()) {
                File csvFile = new File(fileDir, contentProvider.getFileName());
                // An earlier export of the same name is deleted, so CreateFile starts on a fresh
                // path.
                if (csvFile.exists())
                    csvFile.delete();

                try {
                    contentProvider.CreateFile(csvFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void shareRecords_CSVfile(long id) {
        // Builds the CSV at the cache path given by CachedFileProvider, then shares it as a
        // content URI made of the provider authority and the file name; the chooser opens only
        // when CreateFile returns true.
        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, id, this);
        String fileLocation = CachedFileProvider.getFullFilePath(this, contentProvider.getFileName());
        File cacheFile = new File(fileLocation);
        if (cacheFile.exists())
            cacheFile.delete();

        try {
            if (contentProvider.CreateFile(cacheFile)) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("application/csv");

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" +
                        SystemReference.getProviderAuthority() + "/" +
                        contentProvider.getFileName()));

                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_csv_file)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<ReadingInfo> getRecords(long id) {
        // Loads the readings of one record list by its database ID for RecordsFragment to display.
        return mSQLiteDAO.getListReading(id);
    }

    /**
     * Maps the stored list types to labels; any other code gives an empty string.
     */
    public String getRecordTypeString(int type) {
        String string = "";

        switch (type) {
            case SQLiteDAO.LIST_TYPE_APP_RECORDED:
                string = getString(R.string.record_by_app);
                break;

            case SQLiteDAO.LIST_TYPE_DMM_DATA_LOG:
                string = getString(R.string.data_log);
                break;

            case SQLiteDAO.LIST_TYPE_DMM_AUTO_SAVE:
                string = getString(R.string.auto_save);
                break;
        }

        return string;
    }

}
