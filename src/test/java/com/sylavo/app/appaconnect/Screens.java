/*
 * Static helpers that read and tap the screen the way a user would, for the main screen tests. A
 * card is the DMMFragment tagged with the meter address, list rows are read through the list's
 * adapter, and dialogs are reached as the latest AlertDialog. Helpers that tap first assert that
 * the row or entry exists, so a failure names what was shown instead of tapping a wrong position.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.stubs.AppHost;
import com.sylavo.stubs.StandInMeter;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user sees and taps, for the tests. */
class Screens {

    /**
     * Returns null when no fragment carries the address as its tag, which the tests use to check
     * that a card is gone.
     */
    static DMMFragment card(Activity activity, String address) {
        return (DMMFragment) activity.getFragmentManager().findFragmentByTag(address);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Joins with single spaces, so an empty field still leaves its space in the result.
     */
    static String reading(Fragment card) {
        return text(card, R.id.textView_MainFunction) + " " + text(card, R.id.textView_MainReading)
                + " " + text(card, R.id.textView_MainUnit);
    }

    /**
     * Each row is built with adapter.getView and a null convert view, so rows off screen are
     * counted too; textId picks the TextView inside the row.
     */
    static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    static List<String> searchList(Activity activity) {
        return rows((ListView) activity.findViewById(R.id.listView), android.R.id.text1);
    }

    static void tapRow(ListView list, int textId, String row) {
        // indexOf picks the first row with this text.
        int position = rows(list, textId).indexOf(row);
        assertTrue(row + " not in " + rows(list, textId), position >= 0);
        shadowOf(list).performItemClick(position);
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Goes through dialog(), so it fails when no AlertDialog has been shown.
     */
    static List<String> items() {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog()).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /** Taps the entry of the latest list dialog. */
    static void choose(Context context, int entry) {
        String item = context.getString(entry);
        assertTrue(item + " not in " + items(), items().contains(item));
        // The position is the entry's index among the latest dialog's items, looked up by its
        // string.
        shadowOf(dialog()).clickOnItem(items().indexOf(item));
    }

    /**
     * The card's more button opens a list dialog, and the entry string is resolved through the
     * card's activity.
     */
    static void cardMenu(DMMFragment card, int entry) {
        card.getView().findViewById(R.id.moreButton).performClick();
        choose(card.getActivity(), entry);
    }

    /** The name dialog's OK, with the name typed (or the default kept when null). */
    static String ok(String name) {
        AlertDialog dialog = dialog();
        // The dialog's custom view is the name field; when the dialog has none, shown is null and
        // name must be null too.
        android.widget.EditText input = (android.widget.EditText) shadowOf(dialog).getView();
        String shown = input == null ? null : input.getText().toString();
        if (name != null) {
            input.setText(name);
        }
        // The main looper is idled after OK so work posted by the click runs before the caller
        // checks anything.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Launches the app with the meter in range and taps it in the search list. */
    static MainActivity connect(AppHost host, StandInMeter meter) {
        // The meter must be in range before launch so the first second of scanning lists it;
        // tapping the row of a meter not yet stored connects it.
        meter.enterRange();
        MainActivity activity = host.launch();
        host.idle(1000);
        tapRow((ListView) activity.findViewById(R.id.listView), android.R.id.text1, meter.getName());
        host.idle(1000);
        return activity;
    }

    @SuppressWarnings("unchecked")
    static List<Float> trend(DMMFragment card, String series) throws Exception {
        // Reads the private field named by series, mXSeries or mYSeries in the tests, and returns
        // a copy, so later readings cannot change the list a test compares.
        Field field = DMMFragment.class.getDeclaredField(series);
        field.setAccessible(true);
        return new ArrayList<>((List<Float>) field.get(card));
    }
}
