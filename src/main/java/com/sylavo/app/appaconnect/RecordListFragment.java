/*
 * Shows the stored recordings as a list and turns a tap on a row into a dialog of actions for that
 * recording. The fragment builds a RecordListAdapter over the RecordingActivity in
 * onActivityCreated, then in onResume takes that same activity as its listener and reloads the
 * rows from getRecordInformations. Each dialog choice maps back to an action through a parallel
 * list. Each action looks up the row by its list position and asks the listener to act on its
 * database ID. Rename and delete also edit the adapter row, so the list changes without a reload.
 */
package com.sylavo.app.appaconnect;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RecordListFragment.OnRecordListFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class RecordListFragment extends Fragment {

    /**
     * Set only in onResume by casting the activity; the rename, delete, save and share actions
     * check it for null before doing anything.
     */
    private OnRecordListFragmentInteractionListener mListener;
    private RecordListAdapter mRecordListAdapter;
    private ListView listView;

    /**
     * Actions a row menu can trigger; the order in which they appear in the dialog is decided in
     * createListItemMenu, not by this declaration.
     */
    private enum MENU_ACTION {
        SHOW_RECORDING, RENAME, SAVE_CSV_FILE, SHARE_CSV_FILE, DELETE
    }

    public RecordListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_record_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An adapter that already exists is kept, so its rows survive if this runs again on the
        // same instance; the cast means the fragment only works inside RecordingActivity.
        if (mRecordListAdapter == null)
            mRecordListAdapter = new RecordListAdapter((RecordingActivity) getActivity());

        // Looks the ListView up through the activity rather than this fragment's own view, so it
        // finds the first view with this id anywhere in the activity's hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.recordlist_listView);
        listView.setAdapter(mRecordListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Only the position is passed on; each action reads the adapter row at that
                // position when a menu entry is picked.
                createListItemMenu(position);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Taking the listener here means it is set again every time the fragment returns to the
        // foreground, right before the rows are reloaded.
        mListener = (RecordingActivity) getActivity();

        updateRecordInformations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the rows from scratch: clear, then add whatever the listener returns, so a null
     * result leaves an empty list rather than the old rows; the activity also calls this after
     * deleting every recording.
     */
    public void updateRecordInformations() {
        if (mListener != null) {
            mRecordListAdapter.clear();

            ArrayList<SQLiteDAO.RecordInfo> recordInfo = mListener.getRecordInformations();
            if (recordInfo != null) {
                mRecordListAdapter.addRecordInformations(recordInfo);
            }

            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds two parallel lists, labels for the dialog and actions for the click handler, so
     * dialog entry which maps to menuAction.get(which). Example: with writable storage the order
     * is show, share, save, rename, delete and which 2 is SAVE_CSV_FILE; without it the save entry
     * is skipped and which 2 becomes RENAME.
     */
    private void createListItemMenu(final int position) {
        final RecordingActivity activity = (RecordingActivity) getActivity();
        if (activity != null) {
            ArrayList<String> menuItem = new ArrayList<String>();
            final ArrayList<MENU_ACTION> menuAction = new ArrayList<>();

            menuItem.add(getString(R.string.show_recording));
            menuAction.add(MENU_ACTION.SHOW_RECORDING);

            menuItem.add(getString(R.string.share_csv_file));
            menuAction.add(MENU_ACTION.SHARE_CSV_FILE);

            // The save entry appears only when external storage is mounted and its root is
            // writable, the same check the activity repeats before writing; its label names an SD
            // card when that storage is removable and device storage otherwise.
            File rootDir = Environment.getExternalStorageDirectory();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && rootDir.canWrite()) {
                if (Environment.isExternalStorageRemovable()) {
                    menuItem.add(getString(R.string.save_csv_file_to_sd_card));
                } else {
                    menuItem.add(getString(R.string.save_csv_file_to_device_storage));
                }
                menuAction.add(MENU_ACTION.SAVE_CSV_FILE);
            }

            menuItem.add(getString(R.string.rename));
            menuAction.add(MENU_ACTION.RENAME);

            menuItem.add(getString(R.string.delete));
            menuAction.add(MENU_ACTION.DELETE);

            // The dialog items come from menuItem while the handler indexes menuAction, so the two
            // lists have to be appended to in step.
            new AlertDialog.Builder(activity)
                    .setItems(menuItem.toArray(new String[menuItem.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (menuAction.get(which)) {
                                case SHOW_RECORDING:
                                    showRecording(position);
                                    break;

                                case RENAME:
                                    renameRecording(position);
                                    break;

                                case SAVE_CSV_FILE:
                                    saveRecordsToExternal_CSVfile(position);
                                    break;

                                case SHARE_CSV_FILE:
                                    shareRecords_CSVfile(position);
                                    break;

                                case DELETE:
                                    removeRecord(position);
                                    break;
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Hands the row's database ID and time offset to the activity, which hides this list and shows
     * the readings in RecordsFragment.
     */
    private void showRecording(int position) {
        SQLiteDAO.RecordInfo recordInfo = mRecordListAdapter.getRecord(position);
        RecordingActivity activity = (RecordingActivity) getActivity();
        if (activity != null)
            activity.showRecords(recordInfo.mID, recordInfo.mTimeOffset);
    }

    private void renameRecording(final int position) {
        final RecordingActivity activity = (RecordingActivity) getActivity();
        if (activity != null) {
            final EditText input = new EditText(activity);
            input.setSingleLine();

            // The current name fills both the dialog title and the input, so the user edits it in
            // place.
            final String name = mRecordListAdapter.getRecord(position).mName;
            input.setText(name);
            new AlertDialog.Builder(activity)
                    .setTitle(name)
                    .setMessage(activity.getString(R.string.rename_the_recording))
                    .setView(input)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mListener != null) {
                                String new_name = input.getText().toString();
                                // An empty entry is ignored and the name stays unchanged; since
                                // nothing is trimmed, a name of only spaces is accepted. The new
                                // name goes to the database first and then into the adapter row,
                                // so the list shows it without a reload.
                                if (!new_name.equals("")) {
                                    mListener.renameRecord(mRecordListAdapter.getRecord(position).mID, new_name);
                                    mRecordListAdapter.renameRecord(position, new_name);
                                    mRecordListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }).show();
        }
    }

    /**
     * Reads the row's ID before removing that position from the adapter, deletes by ID through the
     * listener, then drops the row locally.
     */
    private void removeRecord(int position) {
        if (mListener != null) {
            mListener.removeRecord(mRecordListAdapter.getRecord(position).mID);
            mRecordListAdapter.removeRecordInformation(position);
            mRecordListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The file work happens in the activity; this only turns the row position into the record's
     * database ID.
     */
    private void saveRecordsToExternal_CSVfile(int position) {
        if (mListener != null)
            mListener.saveRecordsToExternal_CSVfile(mRecordListAdapter.getRecord(position).mID);
    }

    /**
     * Same position-to-ID step as saving; the activity builds the file and opens the share
     * chooser.
     */
    private void shareRecords_CSVfile(int position) {
        if (mListener != null)
            mListener.shareRecords_CSVfile(mRecordListAdapter.getRecord(position).mID);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */

    public interface OnRecordListFragmentInteractionListener {
        void renameRecord(long id, String newName);

        void removeRecord(long id);

        void saveRecordsToExternal_CSVfile(long id);

        void shareRecords_CSVfile(long id);

        /**
         * timeOffset is the spacing RecordsFragment multiplies by each row index for its
         * elapsed-time labels.
         */
        void showRecords(long id, int timeOffset);

        /**
         * Supplies the list rows; updateRecordInformations treats a null result as no recordings.
         */
        ArrayList<SQLiteDAO.RecordInfo> getRecordInformations();
    }

    /**
     * Caches a row's three TextViews so a recycled view skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView recordName, recordDate, recordType;
    }

    /**
     * Holds an in-memory list of record rows; its add, remove, rename and clear methods do not
     * notify the ListView, so callers call notifyDataSetChanged themselves.
     */
    static class RecordListAdapter extends BaseAdapter {
        private ArrayList<SQLiteDAO.RecordInfo> mRecordList;
        private LayoutInflater mInflator;
        private RecordingActivity mActivity;

        RecordListAdapter(RecordingActivity activity) {
            mRecordList = new ArrayList<>();
            mActivity = activity;
            mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addRecordInformations(ArrayList<SQLiteDAO.RecordInfo> recordInfo) {
            mRecordList.addAll(recordInfo);
        }

        void addRecordInformation(String name, String date, int type, long id) {
            mRecordList.add(new SQLiteDAO.RecordInfo(name, date, type, id, -1));
        }

        void removeRecordInformation(int position) {
            mRecordList.remove(position);
        }

        SQLiteDAO.RecordInfo getRecord(int position) {
            return mRecordList.get(position);
        }

        /**
         * Changes the name on the existing RecordInfo object in place, so any other holder of that
         * same object sees the new name too.
         */
        void renameRecord(int position, String new_name) {
            SQLiteDAO.RecordInfo info = mRecordList.get(position);
            info.mName = new_name;
        }

        public void clear() {
            mRecordList.clear();
        }

        @Override
        public int getCount() {
            return mRecordList.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecordList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item ID; the database ID is read through getRecord
            // instead.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_record_info, null);
                viewHolder = new ViewHolder();
                viewHolder.recordName = (TextView) view.findViewById(R.id.record_name);
                viewHolder.recordDate = (TextView) view.findViewById(R.id.record_date);
                viewHolder.recordType = (TextView) view.findViewById(R.id.record_type);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            SQLiteDAO.RecordInfo record = mRecordList.get(i);
            viewHolder.recordName.setText(record.mName);
            viewHolder.recordDate.setText(record.mDate);
            // The numeric type is turned into a label by RecordingActivity.getRecordTypeString,
            // which gives an empty string for codes it does not know.
            if (mActivity != null)
                viewHolder.recordType.setText(mActivity.getRecordTypeString(record.mType));

            return view;
        }
    }
}
