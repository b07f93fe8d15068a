/*
 * Displays one connected meter: its name, its latest reading with function and unit, and a
 * scrolling line chart of recent values. In download mode a progress bar and status text take
 * their place. Public setters such as setMainReading, setHarmonics, setDownloadProgress and the
 * two mode switches push data in, and choices from the overflow menu and its dialogs go out
 * through OnDMMFragmentInteractionListener, keyed by the device address. The chart's X and Y lists
 * are the shared state: resetLineChart, setMainReading and setHarmonics rebuild or slide them,
 * setSuitableLineChartYRange derives the Y axis from them, and onSaveInstanceState and
 * onCreateView carry them across recreation.
 */
package com.sylavo.app.appaconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DMMFragment extends Fragment {
    private static final String ARG_BLE_FRAGMENT = "BLEFragment";

    /** private final constants **/
    private static final int[] LINE_CHART_REFRESH_AMOUNT = {150, 70, 30};
    /**
     * Number of Y axis labels drawn between mMinPlotY and mMaxPlotY.
     */
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    /**
     * Number of X axis labels for the time trend; the labels are hidden by showXLabel(false), but
     * the count still sets the axis divisions.
     */
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    /**
     * THD is shown with one decimal; the part after ';' is the pattern for negative values.
     */
    private static final String THD_FORMAT = "0.0;-0.0";
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";
    /**
     * Runs parallel to NUMBER_SCALE: plot scale index i uses step NUMBER_SCALE[i] and this label
     * pattern. For example, index 0 (step 0.01) shows three decimals and index 5 (step 1000) shows
     * none.
     */
    private static final String[] SCALE_TO_FORMAT ={
            "0.000;-0.000",
            "0.00;-0.00",
            "0.0;-0.0",
            "0.0;-0.0",
            "0.0;-0.0",
            "0;-0",
            "0;-0",
    };

    /**
     * Ascending thresholds. findNumberScale returns i - 1 for the first entry that is at least
     * |value|, and the entry at the returned index is then the step used for margins and
     * hysteresis in setSuitableLineChartYRange.
     */
    private static final float[] NUMBER_SCALE ={
            0.01f,
            0.1f,
            1f,
            10f,
            100f,
            1000f,
            10000f,
    };

    /** the listener to handle fragment events **/
    private OnDMMFragmentInteractionListener mListener;

    /** views on this fragment **/
    private LineChart mLineChart;

    /** private variables **/
    private String mBTAddress;
    private String mDeviceName;
    /**
     * Function and unit of the readings currently plotted. When either differs from an incoming
     * reading, setMainReading refills the chart instead of scrolling it.
     */
    private int mFunctionIndex;
    private int mScaleIndex;
    private int mUnitIndex;
    private int mModelID;
    /**
     * Y axis bounds handed to the chart, placed one full step outside the data range.
     */
    private float mMaxPlotY;
    private float mMinPlotY;
    /**
     * Index into both NUMBER_SCALE and SCALE_TO_FORMAT, chosen by setSuitableLineChartYRange.
     */
    private int mPlotScale;
    /**
     * Hysteresis references placed half a step outside the data range. The axis is recomputed only
     * when the data moves far enough from them.
     */
    private float mMaxY;
    private float mMinY;
    /**
     * X and Y values of the plotted points. The two lists always have the same length because
     * every method that changes them changes both.
     */
    private ArrayList<Float> mXSeries = new ArrayList<Float>();
    private ArrayList<Float> mYSeries = new ArrayList<Float>();
    /**
     * Last reading stored by setMainReading. resetLineChart uses its value to fill a flat trend.
     */
    private ReadingInfo mMainReading = new ReadingInfo();
    /**
     * The user's show/hide choice for the chart. It is kept apart from the chart's actual
     * visibility because download mode hides the chart regardless.
     */
    private boolean mLineChartShown = true;
    private boolean mDownloadMode = true;
    private boolean mRecording = false;
    /**
     * Index 0, 1 or 2 into LINE_CHART_REFRESH_AMOUNT. The trend keeps one point more than the
     * chosen entry, so the three speeds hold 151, 71 or 31 points.
     */
    private int mLineChartRefreshSpeed = 1;

    /** private variable index string **/
    private static final String VAR_MAX_PLOT_Y = "MaxPlotY";
    /**
     * Bundle keys used by onSaveInstanceState and by the restore block in onCreateView; each key
     * must match in both places.
     */
    private static final String VAR_MIN_PLOT_Y = "MinPlotY";
    private static final String VAR_MAX_Y = "MaxY";
    private static final String VAR_MIN_Y = "MinY";
    private static final String VAR_Y_SERIES = "YSeries";
    private static final String VAR_X_SERIES = "XSeries";
    private static final String VAR_PLOT_SCALE = "PlotScale";
    private static final String VAR_SCALE_INDEX = "ScaleIndex";
    private static final String VAR_MODEL_ID = "ModelID";
    private static final String VAR_RECORDING = "Recording";
    private static final String VAR_ADDRESS = "DeviceAddress";
    private static final String VAR_NAME = "DeviceName";
    private static final String VAR_LINE_CHART_SHOWN = "LineChartShown";
    private static final String VAR_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String VAR_DOWNLOAD_MODE = "DownloadMode";

    /** constants **/
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";

    public DMMFragment() {
        // Required empty public constructor
    }

    // The creation method
    public static DMMFragment newInstance(String address, String DeviceName, OnDMMFragmentInteractionListener listener,
                                          int lineChartRefreshSpeed, boolean downloadMode) {
        // Fields are set directly rather than through setArguments. After recreation they come
        // back only from the retained instance or from the saved Bundle. mFunctionIndex and
        // mUnitIndex start at -1, so the first available reading takes the refill branch of
        // setMainReading unless it reports -1 itself.
        DMMFragment fragment = new DMMFragment();
        fragment.mBTAddress = address;
        fragment.mDeviceName = DeviceName;
        fragment.mModelID = 0;
        // The plot range starts at 0..1 with scale 0, so the axis shows three decimals until a
        // reading sets a real range.
        fragment.mMaxPlotY = 1f;
        fragment.mMinPlotY = 0f;
        fragment.mMaxY = 1f;
        fragment.mMinY = 0f;
        fragment.mPlotScale = 0;
        fragment.mFunctionIndex = -1;
        fragment.mScaleIndex = 3;
        fragment.mUnitIndex = -1;
        fragment.mListener = listener;
        fragment.mLineChartRefreshSpeed = lineChartRefreshSpeed;
        fragment.mDownloadMode = downloadMode;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the event listener
        setRetainInstance(true);
        MainActivity activity = (MainActivity)getActivity();
        mListener = activity.getDMM_FragController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();
        // For a retained fragment, onCreate is not run again when the activity is recreated, so
        // the listener of the new activity is fetched here as well.
        if(activity != null) {
            mListener = activity.getDMM_FragController();
        }

        // restore the variables
        if(savedInstanceState != null) {
            // Restores every saved field. The two float arrays are copied back into the lists
            // because a Bundle stores float[] rather than List<Float>.
            mMaxPlotY = savedInstanceState.getFloat(VAR_MAX_PLOT_Y);
            mMinPlotY = savedInstanceState.getFloat(VAR_MIN_PLOT_Y);
            mMaxY = savedInstanceState.getFloat(VAR_MAX_Y);
            mMinY = savedInstanceState.getFloat(VAR_MIN_Y);
            mPlotScale = savedInstanceState.getInt(VAR_PLOT_SCALE);
            mScaleIndex = savedInstanceState.getInt(VAR_SCALE_INDEX);
            mModelID = savedInstanceState.getInt(VAR_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(VAR_RECORDING);
            mBTAddress = savedInstanceState.getString(VAR_ADDRESS);
            mDeviceName = savedInstanceState.getString(VAR_NAME);
            mDownloadMode = savedInstanceState.getBoolean(VAR_DOWNLOAD_MODE);
            mLineChartShown = savedInstanceState.getBoolean(VAR_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(VAR_LINE_CHART_REFRESH_SPEED);

            float[] y_series = savedInstanceState.getFloatArray(VAR_Y_SERIES);
            mYSeries.clear();
            for(float y : y_series) {
                mYSeries.add(y);
            }
            float[] x_series = savedInstanceState.getFloatArray(VAR_X_SERIES);
            mXSeries.clear();
            for(float x : x_series) {
                mXSeries.add(x);
            }
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dmm, container, false);
        // The "more" image opens the action menu built by createFragmentMenu.
        ImageView image = (ImageView)rootView.findViewById(R.id.moreButton);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFragmentMenu();
            }
        });

        View recordingIcon = rootView.findViewById(R.id.recordingImage);
        // Shows the recording marker again if recording was active before recreation.
        recordingIcon.setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);

        // setup the line chart label
        mLineChart = (LineChart)rootView.findViewById(R.id.DMMchart);
        mLineChart.setXTextSize(activity.getResources().getDimension(R.dimen.linechart_x_label_size));
        mLineChart.setYTextSize(activity.getResources().getDimension(R.dimen.linechart_y_label_size));
        mLineChart.showXLabel(false); // no time labels
        // The X axis covers 0 to the refresh amount, matching the X values that resetLineChart and
        // setMainReading generate.
        mLineChart.setXLabel(0f, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT,
                new DecimalFormat("0")); // x should be 0 to LINE_CHART_REFRESH_AMOUNT

        // The Y axis uses the current (possibly restored) plot range and the label pattern of its
        // scale.
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));

        // init the view if it is the first time creating
        if(savedInstanceState == null) {
            // On first creation the chart is filled with a flat trend; after recreation the
            // restored lists are plotted in onActivityCreated instead.
            resetLineChart();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by this point (getView is still null while onCreateView runs), so the
        // name label and the mode views can be set here.
        setDeviceName(mDeviceName);

        // init the view
        if(mDownloadMode) {
            switchToDownloadMode();
        }
        else {
            switchToReadingMode();
            // resetLineChart already ran in onCreateView for a fresh view; it runs again here
            // after switchToReadingMode.
            if(savedInstanceState == null) {
                resetLineChart();
            }
            else {
                // activity recreation event
                // re-add the data series
                Float[] x_buff = new Float[mXSeries.size()];
                Float[] y_buff = new Float[mYSeries.size()];
                mXSeries.toArray(x_buff);
                mYSeries.toArray(y_buff);
                mLineChart.setDataSeries(x_buff, y_buff);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host; every use of mListener checks for
        // null.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the private variables
        outState.putFloat(VAR_MAX_PLOT_Y, mMaxPlotY);
        outState.putFloat(VAR_MIN_PLOT_Y, mMinPlotY);
        outState.putInt(VAR_SCALE_INDEX, mScaleIndex);
        outState.putInt(VAR_MODEL_ID, mModelID);
        outState.putBoolean(VAR_RECORDING, mRecording);
        outState.putString(VAR_ADDRESS, mBTAddress);
        outState.putString(VAR_NAME, mDeviceName);
        outState.putBoolean(VAR_DOWNLOAD_MODE, mDownloadMode);
        outState.putBoolean(VAR_LINE_CHART_SHOWN, mLineChartShown);
        outState.putInt(VAR_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        outState.putInt(VAR_PLOT_SCALE, mPlotScale);
        outState.putFloat(VAR_MAX_Y, mMaxY);
        outState.putFloat(VAR_MIN_Y, mMinY);

        // save the data series
        float[] y = new float[mYSeries.size()];
        int i;
        for(i = 0; i < mYSeries.size(); i++) {
            y[i] = mYSeries.get(i);
        }
        outState.putFloatArray(VAR_Y_SERIES, y);

        // save the data series
        float[] x = new float[mXSeries.size()];
        for(i = 0; i < mXSeries.size(); i++) {
            x[i] = mXSeries.get(i);
        }
        outState.putFloatArray(VAR_X_SERIES, x);
    }

    /** actions of the fragment menu **/
    private enum MENU_ACTION {
        STOP_DOWNLOADING,
        SHOW_LINE_CHART,
        RENAME_DMM,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE,
        START_TO_RECORD,
        STOP_RECORDING,
        SHARE,
        DISCONNECT
    }

    private void createFragmentMenu() {
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            // create the menu
            ArrayList<String> menuItem = new ArrayList<>();
            final ArrayList<MENU_ACTION> menuAction = new ArrayList<>();
            if(mDownloadMode) {
                menuItem.add(getString(R.string.stop_downloading));
                menuAction.add(MENU_ACTION.STOP_DOWNLOADING);
            }
            else {
                if(!mRecording) {
                    menuItem.add(getString(R.string.start_to_record));
                    menuAction.add(MENU_ACTION.START_TO_RECORD);
                }
                else {
                    menuItem.add(getString(R.string.stop_recording));
                    menuAction.add(MENU_ACTION.STOP_RECORDING);
                }
                if(!mRecording) {
                    menuItem.add(getString(R.string.download_auto_save));
                    menuAction.add(MENU_ACTION.DOWNLOAD_AUTO_SAVE);
                    menuItem.add(getString(R.string.download_data_log));
                    menuAction.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                }
                menuItem.add(getString(R.string.share_screen_section));
                menuAction.add(MENU_ACTION.SHARE);

                // The label follows isShown(), which is also false when an ancestor view is
                // hidden, while toggleLineChart flips mLineChartShown.
                if(mLineChart.isShown()) {
                    menuItem.add(getString(R.string.hide_line_chart));
                }
                else {
                    menuItem.add(getString(R.string.show_line_chart));
                }
                menuAction.add(MENU_ACTION.SHOW_LINE_CHART);
                menuItem.add(getString(R.string.rename));
                menuAction.add(MENU_ACTION.RENAME_DMM);
            }
            menuItem.add(getString(R.string.disconnect));
            menuAction.add(MENU_ACTION.DISCONNECT);

            // show the menu dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(menuItem.toArray(new String[menuItem.size()]),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (menuAction.get(which)) {
                                case STOP_DOWNLOADING:
                                    if(mListener != null) {
                                        mListener.stopDownloading(mBTAddress);
                                    }
                                    break;
                                case SHOW_LINE_CHART:
                                    toggleLineChart();
                                    break;
                                case RENAME_DMM:
                                    renameDMM();
                                    break;
                                case DISCONNECT:
                                    if(mListener != null) {
                                        mListener.disconnectDMM(mBTAddress);
                                    }
                                    break;
                                case DOWNLOAD_DATA_LOG:
                                    if(mListener != null) {
                                        mListener.startDownloadDataLog(mBTAddress, mDeviceName);
                                    }
                                    break;
                                case DOWNLOAD_AUTO_SAVE:
                                    if(mListener != null) {
                                        mListener.startDownloadAutoSave(mBTAddress, mDeviceName);
                                    }
                                    break;
                                case START_TO_RECORD:
                                    startToRecord();
                                    break;
                                case SHARE:
                                    shareView();
                                    break;
                                case STOP_RECORDING:
                                    stopRecording();
                                    break;
                            }
                        }
                    }
            );
            builder.show();
        }
    }

    private void shareView() {
        // Sharing works only in reading mode; in download mode nothing happens.
        if(!isDownloadMode()) {
            MainActivity activity = (MainActivity)getActivity();
            if(activity != null) {
                // save the current screen
                Date localeDate = new Date();
                // The file name is the device name plus a formatted timestamp, so shares taken at
                // different times get different names.
                SimpleDateFormat sqliteDateFormat = new SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
                String date = sqliteDateFormat.format(localeDate);
                // A "/" in the device name would be read as a directory separator in the cache
                // path, so it is replaced.
                String filename = String.format(PNG_FILE_NAME_FORMAT, mDeviceName.replace("/","_"), date); // replace "/" to "_" for sure
                String file_location = activity.getCacheDir() + File.separator + filename;
                File cacheFile = new File(file_location);
                // Removing an older file with the same name lets createNewFile below succeed and
                // write a fresh image.
                if(cacheFile.exists()) {
                    cacheFile.delete();
                }

                // create the view image
                try {
                    View view = getView();
                    if(view != null) {
                        // The bitmap matches the fragment view's current size.
                        Bitmap bmpView = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        // view.draw paints only the views themselves. Filling the bitmap with the
                        // window's solid background colour first keeps transparent areas from
                        // showing as transparent in the PNG; other background types are left
                        // unfilled.
                        Drawable background = view.getRootView().getBackground();
                        if (background instanceof ColorDrawable) {
                            int color = ((ColorDrawable) background).getColor();
                            bmpView.eraseColor(color);
                        }
                        Canvas canvas = new Canvas(bmpView);
                        view.draw(canvas);

                        // save the bitmap
                        if(cacheFile.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            // PNG is lossless, so the quality argument of 100 has no effect.
                            bmpView.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        }

                        // share the file through the content provider
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/png");
                        // The stream URI is the provider authority plus the bare file name.
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + filename));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
                        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void renameDMM() {
        // Shows a dialog prefilled with the current name. OK updates the label here and reports
        // the same text through updateInstrumentName.
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(mDeviceName);
            alert.setMessage(activity.getString(R.string.rename_instrument));
            final EditText input = new EditText(activity);
            input.setSingleLine();
            input.setText(mDeviceName);
            alert.setView(input);
            alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setDeviceName(input.getText().toString());
                    if(mListener != null) {
                        mListener.updateInstrumentName(mBTAddress, input.getText().toString());
                    }
                }
            });
            alert.show();
        }
    }

    private void changeHardwareBluetoothName() {
        // The same dialog as renameDMM, but the new name is reported through
        // setBluetoothDeviceName instead.
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(mDeviceName);
            alert.setMessage(activity.getString(R.string.rename_instrument));
            final EditText input = new EditText(activity);
            input.setSingleLine();
            input.setText(mDeviceName);
            alert.setView(input);
            alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setDeviceName(input.getText().toString());
                    if(mListener != null) {
                        mListener.setBluetoothDeviceName(mBTAddress, input.getText().toString());
                    }
                }
            });
            alert.show();
        }
    }

    public void toggleLineChart() {
        // GONE also frees the chart's layout space. The flag is what switchToReadingMode and the
        // saved state use.
        if(mLineChartShown) {
            mLineChart.setVisibility(View.GONE);
            mLineChartShown = false;
        }
        else {
            mLineChart.setVisibility(View.VISIBLE);
            mLineChartShown = true;
        }
    }

    private void startToRecord() {
        // Asks for a recording name, defaulting to the device name, a dash and the app's
        // recorded_by_app text.
        final MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(mDeviceName);
            alert.setMessage(activity.getString(R.string.enter_recording_name));
            final EditText input = new EditText(activity);
            input.setSingleLine();
            input.setText(mDeviceName + "-" + activity.getString(R.string.recorded_by_app)); // give a default name
            alert.setView(input);
            alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The flag and the marker change only when a listener took the request, so
                    // without a listener OK does nothing.
                    if(mListener != null) {
                        mListener.startToRecord(mBTAddress, input.getText().toString());
                        mRecording = true;
                        getView().findViewById(R.id.recordingImage).setVisibility(View.VISIBLE);
                    }
                }
            });
            alert.show();
        }
    }

    public void stopRecording() {
        // Does nothing unless a recording is active and a listener exists to stop it.
        if(mRecording && mListener != null) {
            mListener.stopRecording(mBTAddress);
            mRecording = false;
            MainActivity activity = (MainActivity)getActivity();
            if(activity != null) {
                getView().findViewById(R.id.recordingImage).setVisibility(View.INVISIBLE);
            }
        }
    }

    /** reset the line chart **/
    private void resetLineChart() {
        // Rebuilds both axes, then fills N + 1 points with x from 0 to N, all at the value of the
        // last stored reading, so the trend starts flat. For example, speed 2 gives N = 30: 31
        // points, x 0..30. The Y range itself is not recomputed here.
        mLineChart.setXLabel(0f, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT,
                new DecimalFormat("0")); // x should be 0 to LINE_CHART_REFRESH_AMOUNT
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
        mXSeries.clear();
        mYSeries.clear();
        for (float i = 0f; i < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; i = i + 1f) {
            mXSeries.add(i);
            mYSeries.add(mMainReading.getFloatReading());
        }
        Float[] x_buff = new Float[mXSeries.size()];
        Float[] y_buff = new Float[mYSeries.size()];
        mXSeries.toArray(x_buff);
        mYSeries.toArray(y_buff);
        mLineChart.setDataSeries(x_buff, y_buff);
    }

    public void setLineChartRefreshSpeed(int speed) {
        // speed must be 0, 1 or 2 because it indexes LINE_CHART_REFRESH_AMOUNT; changing it
        // discards the plotted history.
        mLineChartRefreshSpeed = speed;
        resetLineChart();
    }

    public boolean isDownloadMode() {
        return mDownloadMode;
    }

    public void switchToDownloadMode() {
        // Hides the chart and reading text and shows the progress bar and status. The mode flag
        // changes only when the view and activity exist.
        View rootView = getView();
        MainActivity activity = (MainActivity)getActivity();
        if(rootView != null && activity != null) {
            // set the views
            mLineChart.setVisibility(View.GONE);

            // Find views and hide unnecessary view
            ProgressBar progressView = (ProgressBar)rootView.findViewById(R.id.downloadProgressBar);
            TextView functionView = (TextView)rootView.findViewById(R.id.textView_MainFunction);
            TextView readingView = (TextView)rootView.findViewById(R.id.textView_MainReading);
            TextView unitView = (TextView)rootView.findViewById(R.id.textView_MainUnit);
            TextView downloadView = (TextView)rootView.findViewById(R.id.textView_DownloadStatus);

            // set the visibility
            downloadView.setVisibility(View.VISIBLE);
            // The bar starts at 0 of 100 until setDownloadProgress supplies real values.
            progressView.setMax(100);
            progressView.setProgress(0);
            setDownloadMsg(activity.getString(R.string.prepare_to_download));
            progressView.setVisibility(View.VISIBLE);
            readingView.setVisibility(View.GONE);
            unitView.setVisibility(View.GONE);
            functionView.setVisibility(View.GONE);

            mDownloadMode = true;
        }
    }

    public void switchToReadingMode() {
        // Restores the reading views and shows the chart only if the user left it shown. The mode
        // flag changes only when the view exists.
        View rootView = getView();
        if(rootView != null) {
            // set the show line chart
            if(mLineChartShown) {
                mLineChart.setVisibility(View.VISIBLE);
            }
            else {
                mLineChart.setVisibility(View.GONE);
            }

            // Find views and hide unnecessary view
            ProgressBar progressView = (ProgressBar)rootView.findViewById(R.id.downloadProgressBar);
            TextView functionView = (TextView)rootView.findViewById(R.id.textView_MainFunction);
            TextView readingView = (TextView)rootView.findViewById(R.id.textView_MainReading);
            TextView unitView = (TextView)rootView.findViewById(R.id.textView_MainUnit);
            TextView downloadView = (TextView)rootView.findViewById(R.id.textView_DownloadStatus);

            // set the visibility
            downloadView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            setDownloadMsg(""); // make the empty string
            readingView.setVisibility(View.VISIBLE);
            unitView.setVisibility(View.VISIBLE);
            functionView.setVisibility(View.VISIBLE);

            mDownloadMode = false;
        }
    }

    /** dmm **/
    public void setDeviceName(String mDeviceName) {
        // The field is updated even before the view exists; onActivityCreated applies it to the
        // label later.
        this.mDeviceName = mDeviceName;
        View rootView = getView();
        if(rootView != null) {
            TextView nameView = (TextView)rootView.findViewById(R.id.textView_DmmName);
            nameView.setText(this.mDeviceName);
        }
    }

    public void setDeviceModel(int model_id){
        // Stores the model id, which is kept across recreation but not used for display in this
        // class.
        mModelID = model_id;
    }

    public void setDownloadProgress(int max, int progress) {
        // Ignored while no view exists.
        View rootView = getView();
        if(rootView != null) {
            ProgressBar progressView = (ProgressBar)rootView.findViewById(R.id.downloadProgressBar);
            progressView.setMax(max);
            progressView.setProgress(progress);
        }
    }

    public final ReadingInfo getMainReading() {
        // Returns the held object itself; setMainReading replaces it with a new copy rather than
        // changing it.
        return mMainReading;
    }

    public void setMainReading(ReadingInfo reading) {
        // Readings are ignored in download mode and while the fragment is not attached.
        if(!mDownloadMode) {
            Activity activity = getActivity();
            if(activity != null) {
                if(mRecording) {
                    // stop recording if the function changes
                    if(mMainReading.getFunctionIndex() != reading.getFunctionIndex()) {
                        stopRecording();
                    }
                }
                // Storing a copy keeps later changes to the caller's object from affecting the
                // stored reading.
                mMainReading = new ReadingInfo(reading); // save as copy

                // update the view
                View rootView = getView();
                if(rootView != null) {
                    TextView readingView = (TextView)rootView.findViewById(R.id.textView_MainReading);
                    TextView functionView = (TextView)rootView.findViewById(R.id.textView_MainFunction);
                    TextView unitView = (TextView)rootView.findViewById(R.id.textView_MainUnit);

                    // set the string; a setup reading shows only the type string
                    if(reading.getReadingType() == ReadingInfo.TYPE_SETUP) {
                        readingView.setText(reading.getTypeString());
                        functionView.setText("");
                        unitView.setText("");
                    }
                    else {
                        String strReading = reading.getReadingString(activity);
                        // Reading strings longer than 10 characters switch to the smaller text
                        // size so they fit.
                        if(strReading.length() > 10) {
                            readingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    activity.getResources().getDimension(R.dimen.small_reading_text_size));
                        }
                        else {
                            readingView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    activity.getResources().getDimension(R.dimen.reading_text_size));
                        }
                        readingView.setText(reading.getReadingString(activity));

                        functionView.setText(reading.getFunctionString(activity));
                        unitView.setText(reading.getUnitString(activity));
                        unitView.setVisibility(View.VISIBLE);
                    }

                    // Only available readings reach the chart; the text above is updated either
                    // way.
                    if(reading.isReadingAvailable()) {
                        // Same function and unit: the oldest Y value is dropped and the new one
                        // appended, so the point count and the X values stay fixed. The axis
                        // labels, and mScaleIndex, change only when the range check reports a new
                        // range.
                        if(mFunctionIndex == reading.getFunctionIndex()
                                && mUnitIndex == reading.getUnitIndex()) {
                            mYSeries.remove(0);
                            mYSeries.add(reading.getFloatReading());
                            Float[] x_buff = new Float[mXSeries.size()];
                            Float[] y_buff = new Float[mYSeries.size()];
                            mXSeries.toArray(x_buff);
                            mYSeries.toArray(y_buff);
                            if(setSuitableLineChartYRange(false)) {
                                mScaleIndex = reading.getScaleIndex();
                                mLineChart.setYLabel(mMinPlotY, mMaxPlotY,
                                        LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                            }
                            mLineChart.setDataSeries(x_buff, y_buff);
                        }
                        else {
                            // Function or unit changed: fill every point with the new value so the
                            // trend restarts flat instead of mixing units, and force a new Y
                            // range. mXSeries and the X axis are rebuilt as resetLineChart builds
                            // them, since harmonics may have replaced them.
                            mFunctionIndex = reading.getFunctionIndex();
                            mLineChart.setXLabel(0f, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT,
                                    new DecimalFormat("0"));
                            mXSeries.clear();
                            mYSeries.clear();
                            for (float i = 0; i < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; i = i + 1f) {
                                mXSeries.add(i);
                                mYSeries.add(reading.getFloatReading());
                            }
                            // The refill branch stores the scale index unconditionally, while the
                            // scrolling branch does so only when the range changes.
                            mScaleIndex = reading.getScaleIndex();
                            Float[] x_buff = new Float[mXSeries.size()];
                            Float[] y_buff = new Float[mYSeries.size()];
                            mXSeries.toArray(x_buff);
                            mYSeries.toArray(y_buff);
                            // Forced, because the previous range belonged to another function or
                            // unit.
                            setSuitableLineChartYRange(true);
                            mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                            mLineChart.setDataSeries(x_buff, y_buff);
                        }
                        // Updated after both branches; together with the function index set in the
                        // refill branch, both match this reading afterwards.
                        mUnitIndex = reading.getUnitIndex();
                    }
                }
            }
        }
    }

    /**
     * Replaces the trend with one point per harmonic: x is the order 1..n and y is the harmonic in
     * percent. THD is shown times 100 with one decimal, so 0.034 shows as "3.4". Any recording is
     * stopped first. harmonics must be non-empty. The X axis stays at 1..n until resetLineChart,
     * or a reading of another function or unit, restores the time axis.
     */
    public void setHarmonics(float thd, float[] harmonics) {
        if(!mDownloadMode) {
            Activity activity = getActivity();
            if(activity != null) {
                // Any recording is ended before the chart switches to a harmonic spectrum.
                if(mRecording) {
                    stopRecording();
                }

                // update the view
                View rootView = getView();
                if(rootView != null) {
                    TextView readingView = (TextView)rootView.findViewById(R.id.textView_MainReading);
                    TextView functionView = (TextView)rootView.findViewById(R.id.textView_MainFunction);
                    TextView unitView = (TextView)rootView.findViewById(R.id.textView_MainUnit);

                    DecimalFormat df = new DecimalFormat(THD_FORMAT);
                    // The THD fraction is multiplied by 100 before formatting.
                    readingView.setText(df.format(thd * 100f));
                    functionView.setText("Harmonics");
                    unitView.setText("%");
                    unitView.setVisibility(View.VISIBLE);


                    mXSeries.clear();
                    mYSeries.clear();
                    // Orders start at 1, so three harmonics give x = 1, 2, 3 with their values
                    // times 100.
                    for(int i = 0; i < harmonics.length; i++) {
                        mXSeries.add((float)(i + 1));
                        mYSeries.add(harmonics[i] * 100f);
                    }

                    setSuitableLineChartYRange(true);
                    // The label count is half the harmonic count, using integer division: 40
                    // harmonics give 20 labels, and a single harmonic gives 0.
                    mLineChart.setXLabel(1f, harmonics.length, harmonics.length / 2, new DecimalFormat(HARMONICS_ORDER_FORMAT));
                    mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                    Float[] x_buff = new Float[mXSeries.size()];
                    Float[] y_buff = new Float[mYSeries.size()];
                    mXSeries.toArray(x_buff);
                    mYSeries.toArray(y_buff);
                    mLineChart.setDataSeries(x_buff, y_buff);
                }
            }
        }
    }

    public void setDownloadMsg(String msg) {
        // Ignored while no view exists.
        View rootView = getView();
        if(rootView != null) {
            TextView downloadView = (TextView)rootView.findViewById(R.id.textView_DownloadStatus);
            downloadView.setText(msg);
        }
    }

    public void setErrorMsg(String msg) {
        // The message replaces the reading text. INVISIBLE hides the unit while keeping its space,
        // so the layout does not shift.
        View rootView = getView();
        if(rootView != null) {
            TextView readingView = (TextView)rootView.findViewById(R.id.textView_MainReading);
            TextView unitView = (TextView)rootView.findViewById(R.id.textView_MainUnit);
            readingView.setText(msg);
            unitView.setVisibility(View.INVISIBLE); // to prevent arrow show
        }
    }

    private int findNumberScale(float n) {
        // Examples: 5.0 first fits under 10 (index 3), so 2 is returned, giving step 1 and one
        // decimal; 0 or 0.05 give 0; 20000 exceeds every entry and gives 6.
        float abs = Math.abs(n);
        for(int i = 1; i < NUMBER_SCALE.length; i++) {
            if(abs <= NUMBER_SCALE[i]) {
                return i - 1;
            }
        }
        return NUMBER_SCALE.length - 1;
    }

    private boolean setSuitableLineChartYRange(boolean force) {
        // mYSeries must be non-empty, since get(0) seeds both extremes.
        float max = mYSeries.get(0);
        float min = mYSeries.get(0);

        // find max and min value
        for(float f : mYSeries) {
            if(max < f) {
                max = f;
            }
            if(min > f) {
                min = f;
            }
        }

        // find suitable plot range
        boolean result = false;
        int maxScale = findNumberScale(max);
        int minScale = findNumberScale(min);
        // The larger of the two scale indices wins, so the step suits whichever extreme has the
        // greater magnitude.
        if(maxScale <= minScale) {
            mPlotScale = minScale;
        }
        else {
            mPlotScale = maxScale; // take max scale
        }
        // The top is recomputed when forced, when max falls more than one step below mMaxY, or
        // when it rises past mMaxY minus a twentieth of a step. Example with values 4..6: the
        // scale index is 2 and the step is 1, so a forced call gives mMaxY 6.5 and plot top 7. A
        // later max of 6.4 keeps that top, while 6.46 or above, or anything below 5.5, recomputes
        // it.
        if(force == true ||
                max < mMaxY - NUMBER_SCALE[mPlotScale] ||
                max > mMaxY - NUMBER_SCALE[mPlotScale] / 20f) {
            mMaxY = max + NUMBER_SCALE[mPlotScale] / 2f;
            mMaxPlotY = max + NUMBER_SCALE[mPlotScale];
            result = true;
        }
        // The mirror image for the bottom: after a forced call with min 4, mMinY is 3.5 and the
        // plot bottom is 3. It is recomputed when min rises above 4.5 or drops below 3.55.
        if(force == true ||
                min > mMinY + NUMBER_SCALE[mPlotScale] ||
                min < mMinY + NUMBER_SCALE[mPlotScale] / 20f) {
            mMinY = min - NUMBER_SCALE[mPlotScale] / 2f;
            mMinPlotY = min - NUMBER_SCALE[mPlotScale];
            result = true;
        }
        // True when either bound moved, telling the caller to redraw the Y labels.
        return result;
    }

    /**
     * Handles the events of this fragment.
     */
    public interface OnDMMFragmentInteractionListener {
        /**
         * Every call made from this class passes mBTAddress to identify the meter.
         */
        void stopDownloading(String address);
        void stopRecording(String address);
        void disconnectDMM(String address);
        void updateInstrumentName(String address, String name);
        void startDownloadDataLog(String address, String device_name);
        void startDownloadAutoSave(String address, String device_name);
        void startToRecord(String address, String record_name);
        void stopGettingReading(String address);
        void setBluetoothDeviceName(String address, String name);
    }
}
