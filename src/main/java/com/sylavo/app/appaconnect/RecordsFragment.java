/*
 * Shows the readings of one recording, each row labelled with an elapsed time worked out from its
 * position. newInstance sets the record ID and time offset directly on the instance, not through
 * arguments. After recreation only the ID is read back from the saved state, so the offset is back
 * at its initial zero. onResume takes the activity as listener and addRecords refills the adapter
 * from getRecords; setRecordListID switches the same instance to another record.
 */
package com.sylavo.app.appaconnect;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.lib.protocol.ReadingInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RecordsFragment.OnRecordsFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class RecordsFragment extends Fragment {
    private static final String VAR_RECORD_LIST_ID = "RecordListID";

    private OnRecordsFragmentInteractionListener mListener;
    private RecordsAdapter mRecordsAdapter;
    private ListView listView;
    /**
     * Stays -1 until newInstance or a restored saved state supplies a real ID.
     */
    private long mRecordListID = -1;
    /**
     * Gap between consecutive readings; secondFormat treats the product of this and a row index as
     * seconds.
     */
    private int mTimeOffset = 0;

    public RecordsFragment() {
    }

    public static RecordsFragment newInstance(long listID, int timeOffset) {
        RecordsFragment fragment = new RecordsFragment();
        fragment.mRecordListID = listID;
        fragment.mTimeOffset = timeOffset;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_records, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter keeps its own copy of the offset, which addRecords refreshes.
        if (mRecordsAdapter == null)
            mRecordsAdapter = new RecordsAdapter((RecordingActivity) getActivity(), mTimeOffset);

        listView = (ListView) getActivity().findViewById(R.id.records_listView);
        listView.setAdapter(mRecordsAdapter);

        // Restores the ID saved in onSaveInstanceState; the rows themselves are loaded later, in
        // onResume.
        if (savedInstanceState != null) {
            mRecordListID = savedInstanceState.getLong(VAR_RECORD_LIST_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mListener = (RecordingActivity) getActivity();

        addRecords();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(VAR_RECORD_LIST_ID, mRecordListID);
    }

    public void addRecords() {
        if (mListener != null) {
            mRecordsAdapter.clear();
            // Copied into the adapter before the rows are added, because getView reads the
            // adapter's own copy, not this field.
            mRecordsAdapter.mTimeOffset = mTimeOffset;

            mRecordsAdapter.addRecords(mListener.getRecords(mRecordListID));
        }
    }

    public void setRecordListID(long id, int timeOffset) {
        // With the same ID nothing happens, and the offset passed in is ignored.
        if (mRecordListID != id) {
            mRecordListID = id;
            mTimeOffset = timeOffset;
            addRecords();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnRecordsFragmentInteractionListener {
        ArrayList<ReadingInfo> getRecords(long id);
    }

    static class ViewHolder {
        TextView records_timeOffset, records_reading;
    }

    static class RecordsAdapter extends BaseAdapter {
        private ArrayList<ReadingInfo> mRecordList;
        private LayoutInflater mInflator;
        private RecordingActivity mActivity;
        private SQLiteDAO mSQLiteDAO;
        private int mTimeOffset = 0;

        public RecordsAdapter(RecordingActivity activity, int timeOffset) {
            mRecordList = new ArrayList<>();
            mActivity = activity;
            mSQLiteDAO = new SQLiteDAO(activity);
            mTimeOffset = timeOffset;
            mInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list is ignored and the current rows stay; since the fragment clears first, a
         * null result from getRecords ends as an empty list.
         */
        public void addRecords(ArrayList<ReadingInfo> readingInfo) {
            if (readingInfo != null) {
                mRecordList.addAll(readingInfo);
                notifyDataSetChanged();
            }
        }

        public ReadingInfo getRecord(int position) {
            return mRecordList.get(position);
        }

        public void clear() {
            mRecordList.clear();
            notifyDataSetChanged();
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_records_item, null);
                viewHolder = new ViewHolder();
                viewHolder.records_timeOffset = (TextView) view.findViewById(R.id.records_timeoffset);
                viewHolder.records_reading = (TextView) view.findViewById(R.id.records_reading);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ReadingInfo readingInfo = mRecordList.get(i);
            // The time label is computed from the row, not read from the reading: row i shows i
            // times the offset. Example: an offset of 5 gives row 150 the value 750, shown as "
            // 0:12:30".
            viewHolder.records_timeOffset.setText(secondFormat(mTimeOffset * i));
            viewHolder.records_reading.setText(readingInfo.getReadingString(mActivity) + readingInfo.getUnitString(mActivity));

            return view;
        }

        /**
         * Splits seconds into hours, minutes and seconds; hours are padded to width two with
         * spaces and have no upper limit, so 90000 prints as "25:00:00".
         */
        private String secondFormat(int second) {
            int sec = second % 60;
            int min = (second % 3600) / 60;
            int hour = second / 3600;
            return String.format(Locale.getDefault(), "%2d:%02d:%02d", hour, min, sec);
        }
    }
}
