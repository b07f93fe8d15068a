/*
 * Lifecycle contract that MainActivity forwards its own callbacks to, for the screen chosen in the
 * navigation drawer. onCreate receives the activity and the shared DAO. When the screen changes,
 * MainActivity calls onStop() and then Destroy() on the old controller.
 */
package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class FragmentController {
    protected MainActivity mActivity;
    protected SQLiteDAO mSQLiteDAO;

    public abstract void onCreate(Bundle savedInstanceState, MainActivity activity, SQLiteDAO SQLiteDAO);

    public abstract void onStop();

    public abstract void onResume(MainActivity activity);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void Destroy();

    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
