/*
 * Shows a line chart of one network device's statistics over a time range, using MPAndroidChart
 * for drawing and Volley requests for data. newInstance packs the device id, data types and range
 * into the arguments. onViewCreated reads them, and when no device id was given it first fetches
 * the cloud's devices to find the edge router. getStatistics then requests the series behind a
 * progress dialog while the screen orientation is locked, and createChart turns the reply into one
 * line per data type on percentage and byte axes. setDataType and setDate cancel requests tagged
 * with this fragment and can reload; the values they set outlive view recreation.
 */
package com.dorlenex.inspot.main.view.chart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.common.util.CommonUtil;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.control.AppController;
import com.dorlenex.inspot.main.control.network.rest.NetworkDeviceRest;
import com.dorlenex.inspot.main.control.network.rest.StatisticsRest;
import com.dorlenex.inspot.main.control.network.rest.VelesCallback;
import com.dorlenex.inspot.main.model.Account;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.version.NetworkDeviceType;
import com.dorlenex.veles.version.home.NetworkDeviceDto;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPacket;
import com.dorlenex.veles.version.home.pdc.StatisticsDataPoint;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;
import com.dorlenex.veles.version.home.pdc.StatisticsOption;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class DeviceChartFragment extends Fragment implements ChartFragment {
    /**
     * Prefix for every log line written by this fragment.
     */
    private static final String LOG_CLASS = "inspot [" + DeviceChartFragment.class.getSimpleName() + "] ";
    /**
     * Argument keys shared by newInstance, which writes the bundle, and onViewCreated, which reads
     * it back.
     */
    private static final String ID = "id";
    private static final String DATA_TYPE = "dataType";
    private static final String FROM_DATE = "from";
    private static final String TO_DATE = "to";
    private static final String EDGE = "edge";


    private LineChart lineChart;

    /**
     * Null means no device was chosen, so onViewCreated looks up the cloud's edge router before
     * loading.
     */
    private String deviceId;
    /**
     * -1 marks a bound not yet set, so onViewCreated fills it from the arguments; a value already
     * set by setDate is kept when the view is rebuilt.
     */
    private long from = -1L;
    private long to = -1L;
    /**
     * Stays null until onViewCreated or setDataType fills it, so a list set before the view is
     * rebuilt wins over the arguments.
     */
    private List<StatisticsDataType> dataTypeList;
    private Account account;

    /**
     * Built once on the first load and reused by every later load, so its cancel listener is
     * attached only once.
     */
    private ProgressDialog progressDialog;

    public DeviceChartFragment() {
        // Required empty public constructor
    }

    /**
     * The data types go into the bundle as an int array through ChartHelper and are turned back
     * into a list in onViewCreated; the calendars are stored as epoch milliseconds.
     */
    public static DeviceChartFragment newInstance(String deviceId, List<StatisticsDataType> dataType, boolean isEdge, Calendar from, Calendar to) {
        DeviceChartFragment deviceChartFragment = new DeviceChartFragment();
        Bundle args = new Bundle();
        args.putString(ID, deviceId);
        args.putIntArray(DATA_TYPE, ChartHelper.dataTypeToArray(dataType));
        args.putLong(FROM_DATE, from.getTimeInMillis());
        args.putLong(TO_DATE, to.getTimeInMillis());
        args.putBoolean(EDGE, isEdge);
        deviceChartFragment.setArguments(args);
        return deviceChartFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_chart, container, false);
    }

    @Override
    public void onDestroyView() {
        // Requests still pending are cancelled so their callbacks do not touch a destroyed view. A
        // stop lets them end, so a load still closes its progress dialog.
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.i(LOG_CLASS, "[onViewCreated] Creating chart...");

        // The active account supplies the token, cloud uid and email that both requests need.
        account = AppController.getInstance().getDataStore().getActiveAccount();

        lineChart = (LineChart) view.findViewById(R.id.line_chart);

        Bundle arg = getArguments();
        deviceId = arg.getString(ID);
        if (dataTypeList == null) {
            dataTypeList = ChartHelper.arrayToDataType(arg.getIntArray(DATA_TYPE));
        }

        if (from == -1) {
            from = arg.getLong(FROM_DATE);
        }

        if (to == -1) {
            to = arg.getLong(TO_DATE);
        }

        // Without a device id, the chart targets the first device of type EDGE in the cloud's
        // device list, and getStatistics runs only after that id is known.
        if (deviceId == null) {
            NetworkDeviceRest networkDeviceRest = AppController.getInstance().getNetworkDeviceRest();
            Request<?> request = networkDeviceRest.getNetworkDevicesByCloud(account.getToken(), account.getCloud().getUid(),
                    new VelesCallback<DataJson<List<NetworkDeviceDto>>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.e(LOG_CLASS, "[onViewCreated] Error: " + error);
                            // On a failed lookup the chart is made visible without data and no
                            // progress dialog was shown.
                            lineChart.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onResponse(DataJson<List<NetworkDeviceDto>> response) {
                            if (!response.hasError()) {
                                NetworkDeviceDto edge = null;
                                for (NetworkDeviceDto networkDevice : response.getData()) {
                                    if (NetworkDeviceType.EDGE.equals(networkDevice.getType())) {
                                        edge = networkDevice;
                                        break;
                                    }
                                }
                                // If the cloud has no edge router, nothing is loaded and the chart
                                // keeps whatever visibility the layout gave it.
                                if (edge == null) {
                                    Logger.e(LOG_CLASS, "[onViewCreated onResponse] Edge router does not exist!!!");
                                    return;
                                }
                                deviceId = edge.getId();
                                getStatistics();
                            } else {
                                Logger.e(LOG_CLASS, "[onViewCreated onResponse] Error: " + response.getError());
                                lineChart.setVisibility(View.VISIBLE);
                            }
                        }
                    });
            // Tagging the request with this fragment lets onDestroyView, setDataType and setDate
            // cancel it.
            AppController.getInstance().getRestController().addToRequestQueue(request, this);
        } else {
            getStatistics();
        }
    }

    /**
     * Loads the series for the current deviceId, range and data types and hands a good reply to
     * createChart; each outcome dismisses the dialog, unlocks orientation and shows the chart.
     */
    private void getStatistics() {
        // Precondition: the device id must be known, so a reload through setDataType or setDate
        // during the edge lookup would throw here.
        if (deviceId == null) {
            throw new IllegalStateException("Device ID cannot be null!");
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(R.string.statistics_loading_dialog_title);
            progressDialog.setMessage(getString(R.string.statistics_loading_dialog_message));
            // Only the back action cancels the dialog; cancelling drops the pending requests and
            // closes the whole activity, not just the chart.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppController.getInstance().getRestController().cancelPendingRequests(DeviceChartFragment.this);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
        // The orientation is fixed while the dialog is up, so rotating the device does not rebuild
        // the activity in the middle of a load; both callbacks release it.
        lockScreenOrientation();
        progressDialog.show();

        StatisticsOption options = new StatisticsOption(from, to, dataTypeList, deviceId, account.getEmail());
        StatisticsRest rest = AppController.getInstance().getStatisticsRest();
        Request<DataJson<StatisticsDataPacket>> request = rest.getStatistics(account.getToken(), options, new VelesCallback<DataJson<StatisticsDataPacket>>() {
            public void onResponse(DataJson<StatisticsDataPacket> response) {
                progressDialog.dismiss();
                unlockScreenOrientation();
                lineChart.setVisibility(View.VISIBLE);
                // A reply that carries an error is only logged and leaves the chart empty, while a
                // transport error below also shows a toast.
                if (response.hasError()) {
                    Logger.e(LOG_CLASS, "[getStatistics] Error: " + response.getError());
                } else {
                    createChart(response);
                }
            }

            public void onErrorResponse(VolleyError error) {
                Logger.e(LOG_CLASS, "[getStatistics] Error: " + error);
                unlockScreenOrientation();
                lineChart.setVisibility(View.VISIBLE);
                progressDialog.dismiss();

                Toast.makeText(DeviceChartFragment.this.getContext(), "Error while loading statistics data!", Toast.LENGTH_LONG).show();
            }
        });
        // Tagged with this fragment like the edge lookup, so the dialog's cancel listener,
        // onDestroyView, setDataType and setDate can drop it.
        AppController.getInstance().getRestController().addToRequestQueue(request, this);
    }

    /**
     * Builds one chart series plus its x labels: point i takes x index i and its timestamp becomes
     * label i as a decimal string, which CustomXAxisValueFormatter later parses back to a date.
     */
    private Pair<LineDataSet, ArrayList<String >> createDataSet(StatisticsDataType keyData, List<StatisticsDataPoint> data, String dataLabel, int color) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        Entry entry;

        Logger.i(LOG_CLASS, "Number of datapoints: " + data.size() + ", Key: " + keyData);
        for (int i = 0; i < data.size(); i++)
        {
            entry = new Entry(data.get(i).getData(), i);
            entries.add(entry);
            xVals.add(String.valueOf(data.get(i).getTimestamp()));
        }

        LineDataSet dataSet = new LineDataSet(entries, dataLabel);

        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(color);
        dataSet.setDrawCircles(false);
        dataSet.setFillColor(color);
        // Lines are drawn without point markers or value text, so only the axes carry numbers.
        dataSet.setDrawValues(false);

        return new Pair<>(dataSet, xVals);
    }


    /**
     * Draws one line per data type in the packet, with colors taken from the palette below in key
     * order; the first key gets grey, the second the primary color, and so on.
     */
    private void createChart(DataJson<StatisticsDataPacket> response) {
        int[] colors = {
                ContextCompat.getColor(getContext(), R.color.c_grey_400),
                ContextCompat.getColor(getContext(), R.color.c_primary),
                ContextCompat.getColor(getContext(), R.color.c_accent),
                ContextCompat.getColor(getContext(), R.color.c_danger),
                ContextCompat.getColor(getContext(), R.color.c_intro),
        };

        int color = 0;
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        StatisticsDataPacket packet = response.getData();
        // Each loop pass overwrites this, so the x labels come from the last series visited, and
        // point i of every series sits under label i.
        ArrayList<String> xVals = null;

        EnumSet<Unit> units = EnumSet.noneOf(Unit.class);
        // seriesUnits runs parallel to dataSets: slot i holds the unit of the i-th series added,
        // and the mixed-unit branch below relies on that.
        Unit[] seriesUnits = new Unit[packet.getData().keySet().size()];
        int index = 0;
        for (StatisticsDataType keyData : packet.getData().keySet()) {
            color = colors[index++];
            // getLabel throws for any type other than the five it lists, and runs before toUnit,
            // so toUnit only ever sees types it maps.
            Pair<LineDataSet, ArrayList<String>> pair = createDataSet(keyData, packet.getData().get(keyData), getLabel(keyData), color);
            dataSets.add(pair.first);
            xVals = pair.second;

            seriesUnits[index - 1] = toUnit(keyData);
            units.add(seriesUnits[index - 1]);
        }

        LineData lineData = new LineData(xVals, dataSets);


        // Clearing first drops the previous series, since this runs again on every reload.
        lineChart.clear();
        YAxis leftAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.setDescription(null);
        lineChart.setDrawGridBackground(false);
        lineChart.getLegend().setWordWrapEnabled(true);
        lineChart.getXAxis().setValueFormatter(new CustomXAxisValueFormatter());


        // Both axes start at zero, as no shown series has negative values: percentages and byte
        // counts.
        leftAxis.setAxisMinValue(0);
        rightAxis.setAxisMinValue(0);

        // With mixed units, percentage series move to a right axis fixed at 0 to 100 while byte
        // series stay on the left; for example CPU plus TRAFFIC_IN puts CPU on the right with
        // percent labels and traffic on the left with byte labels.
        if (units.contains(Unit.PERCENTAGE) && units.contains(Unit.BYTES)) {
            rightAxis.setEnabled(true);
            rightAxis.setAxisMaxValue(100);
            rightAxis.setValueFormatter(new PercentageFormatter());
            leftAxis.setValueFormatter(new BytesFormatter());
            for (int i = 0; i < seriesUnits.length; i++) {
                // Index i matches dataSets because both arrays were filled in the same loop order.
                if (seriesUnits[i].equals(Unit.PERCENTAGE)) {
                    dataSets.get(i).setAxisDependency(YAxis.AxisDependency.RIGHT);
                }
            }
        } else if (units.contains(Unit.PERCENTAGE)) {
            rightAxis.setEnabled(false);
            leftAxis.setValueFormatter(new PercentageFormatter());
        } else if (units.contains(Unit.BYTES)) {
            rightAxis.setEnabled(false);
            leftAxis.setValueFormatter(new BytesFormatter());
        }

        lineChart.setData(lineData);
    }

    /**
     * Decides which axis formatter, and with mixed units which axis side, a series uses.
     */
    enum Unit {
        PERCENTAGE, BYTES
    }

    /**
     * The three load types get a percent sign in the legend; the traffic labels carry no unit, as
     * the byte axis shows it.
     */
    private String getLabel(StatisticsDataType dataType) {
        String label;
        switch (dataType) {
            case CPU:
                label = getString(R.string.statistics_cpu_load) + " (%)";
                break;
            case MEMORY:
                label = getString(R.string.statistics_memory) + " (%)";
                break;
            case HDD:
                label = getString(R.string.statistics_hdd) + " (%)";
                break;
            case TRAFFIC_IN:
                label = getString(R.string.statistics_traffic_in);
                break;
            case TRAFFIC_OUT:
                label = getString(R.string.statistics_traffic_out);
                break;
            default:
                throw new IllegalArgumentException("Invalid data type!");
        }

        return label;
    }

    /**
     * CPU, MEMORY and HDD are percentages, the two traffic types are bytes; any other type yields
     * null.
     */
    private Unit toUnit(StatisticsDataType keyData) {
        Unit unit = null;
        switch (keyData) {
            case CPU:
            case MEMORY:
            case HDD:
                unit = Unit.PERCENTAGE;
                break;
            case TRAFFIC_IN:
            case TRAFFIC_OUT:
                unit = Unit.BYTES;
                break;
        }

        return unit;
    }

    /**
     * Pending requests are cancelled first so an older reply cannot draw over the new selection;
     * with redraw false the list is only stored for the next load.
     */
    @Override
    public void setDataType(List<StatisticsDataType> type, boolean redraw) {
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        this.dataTypeList = type;
        if (redraw) {
            getStatistics();
        }
    }

    @Override
    public void setDate(Calendar from, Calendar to, boolean redraw) {
        AppController.getInstance().getRestController().cancelPendingRequests(this);
        this.from = from.getTimeInMillis();
        this.to = to.getTimeInMillis();
        if (redraw) {
            getStatistics();
        }
    }

    /**
     * Turns each x label, a millisecond timestamp string, into readable text that depends on the
     * horizontal zoom.
     */
    class CustomXAxisValueFormatter implements XAxisValueFormatter {
        private float mMidScale = 2.f;
        private float mMaxScale = 4.f;
        protected DateFormat mFormat;
        private DateFormat mTimeFormatter;

        public CustomXAxisValueFormatter() {
            this.mFormat = DateFormat.getDateInstance();
            this.mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        }

        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            Date date = new Date(Long.valueOf(original));
            String strRet;
            // At a zoom of 2 or more the label shows the short time, below that the date; at zoom
            // 3 a point shows only its time of day.
            if (viewPortHandler.getScaleX() >= mMaxScale) {
                strRet = mTimeFormatter.format(date);
            } else if (viewPortHandler.getScaleX() >= mMidScale) {
                strRet = mTimeFormatter.format(date);
            } else {
                strRet = mFormat.format(date);
            }
            return strRet;
        }
    }

    /**
     * Labels a y value as a whole number with a percent sign; 42.7 becomes "43 %".
     */
    class PercentageFormatter implements YAxisValueFormatter{

        protected DecimalFormat mFormat;

        public PercentageFormatter() {
            this.mFormat = new DecimalFormat("##0");
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return mFormat.format(value) + " %";
        }
    }

    /**
     * Labels a y value as a byte amount; the float is cast to long first, so 1536.9 is passed on
     * as 1536.
     */
    class BytesFormatter implements YAxisValueFormatter {

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return CommonUtil.convertBytesToString(getContext(), (long) value);
        }
    }

    /**
     * Fixes the activity to the orientation it currently shows, including the reverse variants:
     * landscape at ROTATION_270 maps to reverse landscape and portrait at ROTATION_90 to reverse
     * portrait.
     */
    private void lockScreenOrientation() {
        // If the configuration reports neither landscape nor portrait, this stays 0, which the
        // platform defines as SCREEN_ORIENTATION_LANDSCAPE.
        int orientation = 0;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        int tempOrientation = getResources().getConfiguration().orientation;
        switch (tempOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                if (((rotation == Surface.ROTATION_0) ||
                        (rotation == Surface.ROTATION_90))) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (((rotation == Surface.ROTATION_180) ||
                        (rotation == Surface.ROTATION_270))) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (((rotation == Surface.ROTATION_0) ||
                        (rotation == Surface.ROTATION_270))) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                if (((rotation == Surface.ROTATION_90) ||
                        (rotation == Surface.ROTATION_180))) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
        }
        getActivity().setRequestedOrientation(orientation);
    }

    /**
     * Hands the orientation back to the system once a load ends, whichever way it ended.
     */
    private void unlockScreenOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
