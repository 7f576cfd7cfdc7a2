/*
 * Shows a statistics chart for the id passed in the launching intent, hosting a ChartFragment in
 * the chart frame and letting the user change its date range and plotted data types from the
 * toolbar menu. The current range lives in from/to and the selected types in dataType. On
 * recreation they come from the saved bundle; otherwise the range starts at today's midnight and
 * ends now, and the types come from the intent, with CPU when none are given. The date picker
 * reports back through onDateSet and the multi-choice dialog through its positive-button listener;
 * both update the fields first and then push the new values to the fragment with true.
 * onSaveInstanceState writes the same three values so onCreate can rebuild them.
 */
package com.dorlenex.inspot.main.view.chart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.dorlenex.inspot.common.Logger;
import com.dorlenex.inspot.main.R;
import com.dorlenex.inspot.main.view.NetworkAwareActivity;
import com.dorlenex.veles.version.home.pdc.StatisticsDataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartActivity extends NetworkAwareActivity implements DatePickerDialog.OnDateSetListener {
    private static final String LOG_CLASS = "inspot [" + ChartActivity.class.getSimpleName() + "] ";

    /**
     * Intent extra keys read in onCreate; CHART_DATA doubles as the saved-state key for the data
     * type ordinals.
     */
    public static final String CHART_ID = "com.dorlenex.inspot.main.CHART_ID";
    public static final String CHART_NAME = "com.dorlenex.inspot.main.CHART_NAME";
    public static final String CHART_TYPE = "com.dorlenex.inspot.main.CHART_TYPE";
    public static final String CHART_DATA = "com.dorlenex.inspot.main.CHART_DATA";
    public static final String IS_EDGE = "com.dorlenex.inspot.main.IS_EDGE";

    /**
     * Bundle keys for the saved date range, stored as epoch milliseconds.
     */
    private static final String DATE_FROM = "com.dorlenex.inspot.main.FROM_DATE";
    private static final String DATE_TO = "com.dorlenex.inspot.main.TO_DATE";

    /**
     * Values for the CHART_TYPE extra, which defaults to DEVICE_CHART when absent; all three build
     * the same fragment and differ only in the rows the data type picker offers.
     */
    public static final int DEVICE_CHART = 1;
    public static final int USER_CHART = 2;
    public static final int CLOUD_CHART = 3;

    /**
     * Assigned in onCreate; both picker callbacks call it without a null check.
     */
    private ChartFragment chartFragment;

    private Calendar from;
    private Calendar to;

    private List<StatisticsDataType> dataType;

    /**
     * Filled at the end of onCreate and read by showDataTypePicker, which pre-checks a row when
     * its text equals the label of a current type.
     */
    private Map<StatisticsDataType, String> dataTypeLabels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chart_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView tv = (TextView) findViewById(R.id.chart_toolbar_txt);
        tv.setText(getIntent().getStringExtra(CHART_NAME));

        final String id = getIntent().getStringExtra(CHART_ID);
        final int chartType = getIntent().getIntExtra(CHART_TYPE, DEVICE_CHART);
        final boolean isEdge = getIntent().getBooleanExtra(IS_EDGE, false);

        // The bundle was written by onSaveInstanceState, so the intent's CHART_DATA is ignored
        // here and the user's last choice wins.
        if (savedInstanceState != null) {
            Logger.i(LOG_CLASS, "[onCreate] Restoring date from saved bundle");
            from = Calendar.getInstance();
            from.setTimeInMillis(savedInstanceState.getLong(DATE_FROM));

            to = Calendar.getInstance();
            to.setTimeInMillis(savedInstanceState.getLong(DATE_TO));

            dataType = ChartHelper.arrayToDataType(savedInstanceState.getIntArray(CHART_DATA));
        } else {
            // Fresh start: the range runs from midnight today to the current moment.
            from = Calendar.getInstance();
            resetCalendarToMidnight(from);
            to = Calendar.getInstance();

            int[] dataTypeArray = getIntent().getIntArrayExtra(CHART_DATA);
            // A null or empty extra falls back to CPU alone, so dataType is not empty after a
            // first launch.
            if (dataTypeArray == null || dataTypeArray.length == 0) {
                dataTypeArray = new int[]{StatisticsDataType.CPU.ordinal()};
            }
            dataType = ChartHelper.arrayToDataType(dataTypeArray);
        }

        // After recreation the fragment manager has already restored the fragment, so it is only
        // updated with the restored values, passing false; otherwise a new one is created and
        // committed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.chart_frame);
        if (fragment == null) {
            switch (chartType) {
                case CLOUD_CHART: // cloud and user charts are the same as device
                case USER_CHART:
                case DEVICE_CHART:
                    fragment = DeviceChartFragment.newInstance(id, dataType, isEdge, from, to);
                    break;
            }
            // The hosted fragment must implement ChartFragment, or this cast throws.
            chartFragment = (ChartFragment) fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.chart_frame, fragment).commit();
        } else {
            // Fragment already present: re-apply the current data type and date range
            chartFragment = (ChartFragment) fragment;
            chartFragment.setDataType(dataType, false);
            chartFragment.setDate(from, to, false);
        }

        // Labels must be the same strings showDataTypePicker uses as row texts, since selection is
        // matched by string equality.
        dataTypeLabels.put(StatisticsDataType.CPU, getString(R.string.statistics_cpu_load));
        dataTypeLabels.put(StatisticsDataType.MEMORY, getString(R.string.statistics_memory));
        dataTypeLabels.put(StatisticsDataType.HDD, getString(R.string.statistics_hdd));
        dataTypeLabels.put(StatisticsDataType.TRAFFIC_IN, getString(R.string.statistics_traffic_in));
        dataTypeLabels.put(StatisticsDataType.TRAFFIC_OUT, getString(R.string.statistics_traffic_out));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back at the top of onCreate when the activity is recreated.
        outState.putLong(DATE_FROM, from.getTimeInMillis());
        outState.putLong(DATE_TO, to.getTimeInMillis());
        outState.putIntArray(CHART_DATA, ChartHelper.dataTypeToArray(dataType));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_device_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns true after going back; the two picker items open their dialogs and then
        // fall through to the super call.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_time_picker:
                showTimePicker();
                break;
            case R.id.actime_data_type:
                showDataTypePicker();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDataTypePicker() {
        final CharSequence[] items;

        // Read from the intent on each call rather than kept in fields.
        final boolean isEdge = getIntent().getBooleanExtra(IS_EDGE, false);
        final int chartType = getIntent().getIntExtra(CHART_TYPE, DEVICE_CHART);
            // Cloud and user charts offer only traffic rows, and non-edge devices get no traffic rows.
            // The row order set here defines the indices collected in selectedItems.
            switch (chartType) {
                case CLOUD_CHART:
                case USER_CHART:
                    items = new CharSequence[]{
                            getString(R.string.statistics_traffic_in),
                            getString(R.string.statistics_traffic_out)
                    };
                    break;
                default:
                    if(!isEdge){
                        items = new CharSequence[]{
                                getString(R.string.statistics_cpu_load),
                                getString(R.string.statistics_memory),
                                getString(R.string.statistics_hdd)
                        };
                    } else {
                        items = new CharSequence[]{
                                getString(R.string.statistics_cpu_load),
                                getString(R.string.statistics_traffic_in),
                                getString(R.string.statistics_traffic_out),
                                getString(R.string.statistics_memory),
                                getString(R.string.statistics_hdd)
                        };
                    }
                    break;
            }

        // Row indices in the order they were checked; rows checked at open are added first, in row
        // order.
        final List<Integer> selectedItems = new ArrayList<>();

        // Row i starts checked when its text equals the label of any current type. Example:
        // dataType [CPU, HDD] on a non-edge device checks rows 0 and 2, so selectedItems starts as
        // [0, 2]; a current type with no row in this list is neither shown nor kept.
        final boolean[] selected = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i].toString();
            selected[i] = false;
            for (StatisticsDataType dt : dataType) {
                if (item.equals(dataTypeLabels.get(dt))) {
                    selected[i] = true;
                    selectedItems.add(i);
                    break;
                }
            }
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle(R.string.statistics_select_data_dialog_title);


        builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int indexSelected, boolean isChecked) {
                if (isChecked) {
                    selectedItems.add(indexSelected);
                } else if (selectedItems.contains(indexSelected)) {
                    selectedItems.remove(Integer.valueOf(indexSelected));
                }
            }
        }).setPositiveButton(R.string.statistics_select_data_dialog_positive_button, null)
                .setNegativeButton(R.string.statistics_select_data_dialog_negative_button, null);   //Do nothing on no


        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton only returns the button once the dialog is shown, hence this runs after
        // show(). The replaced handler does not auto-dismiss, so with nothing checked the dialog
        // stays open and nothing changes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedItems.isEmpty()) {
                    dialog.dismiss();

                    List<StatisticsDataType> dataTypes = new ArrayList<>(selectedItems.size());
                    // Each chosen row is mapped back to its type by comparing its text with the
                    // label strings; the result keeps selectedItems order, so checking Memory then
                    // CPU yields [MEMORY, CPU].
                    for (int index : selectedItems) {
                        String item = items[index].toString();

                        if (item.equals(getString(R.string.statistics_cpu_load))) {
                            dataTypes.add(StatisticsDataType.CPU);


                        } else if (item.equals(getString(R.string.statistics_memory))) {
                            dataTypes.add(StatisticsDataType.MEMORY);


                        } else if (item.equals(getString(R.string.statistics_hdd))) {
                            dataTypes.add(StatisticsDataType.HDD);


                        } else if (item.equals(getString(R.string.statistics_traffic_out))) {
                            dataTypes.add(StatisticsDataType.TRAFFIC_OUT);


                        } else if (item.equals(getString(R.string.statistics_traffic_in))) {
                            dataTypes.add(StatisticsDataType.TRAFFIC_IN);
                        }
                    }
                    // The field is updated before the fragment so onSaveInstanceState captures the
                    // new choice.
                    dataType = dataTypes;

                    chartFragment.setDataType(dataTypes, true);
                }
            }
        });
    }

    /**
     * Opens the range picker on the current from/to days; the result arrives in onDateSet because
     * this activity is passed as listener.
     */
    private void showTimePicker() {
        Calendar now = Calendar.getInstance();
        final Calendar start = from != null ? from : now;
        Calendar end = to != null ? to : start;

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                start.get(Calendar.YEAR),
                start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH),
                end.get(Calendar.YEAR),
                end.get(Calendar.MONTH),
                end.get(Calendar.DAY_OF_MONTH)
        );
        // Days after today cannot be picked.
        dpd.setMaxDate(now);
        dpd.setAccentColor(ContextCompat.getColor(this, R.color.c_primary));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key; every other key goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // Both calendars start at the current time and only the date is replaced; only from is
        // then reset to midnight, so to keeps the current time of day. Example: picking the same
        // day for both at 14:30 gives 00:00 to 14:30 of that day.
        Calendar from = GregorianCalendar.getInstance();
        from.set(year, monthOfYear, dayOfMonth);
        Calendar to = GregorianCalendar.getInstance();
        to.set(yearEnd, monthOfYearEnd, dayOfMonthEnd);

        resetCalendarToMidnight(from);

        // Only an end day before the start day fails, since to's time of day is never before
        // midnight; on failure a toast is shown and the previous range stays in place.
        if (to.before(from)) {
            Toast.makeText(this, "Invalid date!", Toast.LENGTH_LONG).show();
        } else {
            Logger.i(LOG_CLASS, "[onDateSet] From: " + from.getTime());
            Logger.i(LOG_CLASS, "[onDateSet] To: " + to.getTime());
            // Fields are replaced only for a valid range, before the fragment is told, so a later
            // save keeps it.
            this.from = from;
            this.to = to;

            chartFragment.setDate(from, to, true);
        }
    }

    /**
     * Mutates the passed calendar in place, keeping its date and zeroing the hour, minute, second
     * and millisecond fields.
     */
    private void resetCalendarToMidnight(final Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
