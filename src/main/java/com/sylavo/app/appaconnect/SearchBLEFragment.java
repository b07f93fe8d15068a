/*
 * Lists Bluetooth LE devices found during a scan and passes a tapped device to the host activity's
 * instrument controller. The adapter keeps devices in a linked list, inserting supported devices
 * at the front and others at the end, and ignores a device whose address is already listed. Before
 * a rescan, restartListInstrument marks every entry, addDevice clears the mark on each device seen
 * again, and clearInstrumentFoundPrevious then drops entries still marked, so only devices from
 * the latest scan remain. The public wrappers do nothing until onActivityCreated has created the
 * adapter.
 */
package com.sylavo.app.appaconnect;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

public class SearchBLEFragment extends Fragment {

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    
	/**
	 * Null until onActivityCreated; created only when null, so its entries survive a rebuilt view.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private ListView listView;
	
    public interface OnSearchBLEFragmentInteractionListener {
        void onBLEDeviceSelected(DeviceInformation device);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_btdevice, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
        if(mLeDeviceListAdapter == null)
    		mLeDeviceListAdapter = new LeDeviceListAdapter(getActivity());
    	
        // Initializes list view adapter.
        listView = (ListView) getActivity().findViewById(R.id.listView);

        listView.setAdapter(mLeDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The device may be null when the list is empty; the activity is cast to
        		// MainActivity, and the device is passed on only when both activity and controller
        		// exist.
        		DeviceInformation df = mLeDeviceListAdapter.getDevice(position);
                MainActivity activity = (MainActivity)getActivity();
                if(activity != null){
                   Instrument_FragController controller = activity.getDMM_FragController();
                   if(controller !=null)
                       controller.onBLEDeviceSelected(df);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRSSI;
    }
    
    static class LeDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;
        private SQLiteDAO mSQLiteDAO;
        private LinkedList<DeviceInfo> mLeDevices;

        private static class DeviceInfo{
            /**
             * True for an entry carried over from an earlier scan that the current scan has not
             * yet reported.
             */
            public boolean mfoundByPrevious;
            public DeviceInformation mDeviceInformation;
            DeviceInfo(DeviceInformation di){
                mDeviceInformation = di;
                mfoundByPrevious = false;
            }
            DeviceInfo(DeviceInfo di){
                mDeviceInformation = di.mDeviceInformation;
                mfoundByPrevious = di.mfoundByPrevious;
            }

            @Override
            public boolean equals(Object deviceInfo){
                try{
                    DeviceInfo di = (DeviceInfo)deviceInfo;
                    return mDeviceInformation.equals(di.mDeviceInformation);
                }catch(NullPointerException e){
                    return false;
                }
            }
        }

        public LeDeviceListAdapter(Context context) {
            super();
            mSQLiteDAO = new SQLiteDAO(context);
            mLeDevices = new LinkedList<DeviceInfo>();
            mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Matching is by address only: a repeat just clears its mark and returns without a
         * refresh, keeping its place. Example: with supported A already listed, a supported B
         * becomes [B, A], and an unsupported C then gives [B, A, C].
         */
        public void addDevice(DeviceInformation device) {
            for(DeviceInfo iter : mLeDevices){
                if(iter.mDeviceInformation.deviceAddress.equals(device.deviceAddress)){
                    iter.mfoundByPrevious = false;
                    return;
                }
            }

            if(device.mState == DeviceInformation.STATE_SUPPORTED)
                mLeDevices.addFirst(new DeviceInfo(device));
            else
                mLeDevices.add(new DeviceInfo(device));
            notifyDataSetChanged();
        }

        /**
         * Removes only the first entry with that address and refreshes the list; an unknown
         * address changes nothing.
         */
        public void removeDevice(String address){
            Iterator<DeviceInfo> diter = mLeDevices.iterator();

            while(diter.hasNext()){
                DeviceInfo iter = diter.next();
                if(iter.mDeviceInformation.deviceAddress.equals(address)){
                    diter.remove();
                    notifyDataSetChanged();
                    return ;
                }
            }

        }

        /**
         * Returns null for an empty list; a position outside the list throws from LinkedList.get.
         */
        public DeviceInformation getDevice(int position) {
            if(mLeDevices.size() == 0)
                return null;
            return mLeDevices.get(position).mDeviceInformation;
        }

        public void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
        }

        /**
         * Only marks entries, so the shown rows do not change and no refresh is sent.
         */
        public void restartListInstrument(){
            for(DeviceInfo iter : mLeDevices)
                iter.mfoundByPrevious = true;
        }

        /**
         * Refreshes the view even when no entry was removed.
         */
        public void clearInstrumentFoundPrevious(){
            Iterator<DeviceInfo> diter = mLeDevices.iterator();
            while(diter.hasNext()){
                DeviceInfo iter = diter.next();
                if(iter.mfoundByPrevious)
                    diter.remove();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so ids shift whenever entries are added at the front or
            // removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // The platform one-line layout supplies only text1, so only the name view is
                // filled.
                view = mInflator.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceInformation device = mLeDevices.get(i).mDeviceInformation;
            final String deviceName = device.deviceName;
            viewHolder.deviceName.setText(deviceName);
            // Supported devices show in black and all others in grey.
            if(device.mState == DeviceInformation.STATE_SUPPORTED)
                viewHolder.deviceName.setTextColor(Color.BLACK);
            else
                viewHolder.deviceName.setTextColor(Color.GRAY);

            return view;
        }
    }

    public void addDevice(DeviceInformation device){
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.addDevice(device);
    }

    public void removeDevice(String macAddr){
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.removeDevice(macAddr);
    }

    public void removeAllDevice(){
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.clear();
    }

    public void restartListInstrument(){
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.restartListInstrument();
    }

    public void clearInstrumentFoundPrevious(){
        if(mLeDeviceListAdapter != null)
            mLeDeviceListAdapter.clearInstrumentFoundPrevious();
    }

    /**
     * addDevice puts supported devices at the front, so index 0 is the most recently added
     * supported device whenever one is listed; otherwise, or with no adapter, null is returned.
     */
    public DeviceInformation getFirstSupportedDevice(){
        DeviceInformation device;
        if(mLeDeviceListAdapter != null){
            device = mLeDeviceListAdapter.getDevice(0);
            if(device != null && device.mState == DeviceInformation.STATE_SUPPORTED)
                return device;
        }
       return null;
    }
}
