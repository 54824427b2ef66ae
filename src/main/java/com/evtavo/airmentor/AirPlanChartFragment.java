package com.evtavo.airmentor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evtavo.airmentor.database.AirPlanDatabaseHelper;
import com.evtavo.airmentor.util.Utils;
import com.evtavo.data.provider.AQXCondition;
import com.evtavo.data.provider.AQXSite;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One chart page of the home and landscape pagers: the history of one measure ("datatype", a
 * TYPE_* value) of one sensor ("mac"; "" is the outdoor site given by setOutdoorAQXSite), read
 * from tblAQX, drawn over an hour, a day, a week or a month, with the 24 h average and its status.
 */
public class AirPlanChartFragment extends Fragment {

    private static final String TAG = "AirPlanChartFragment";
    private static final Logger LOG = LoggerFactory.getLogger(AirPlanChartFragment.class);

    // The measures a page can show; each value indexes COLUMNS, NAMES and UNITS.
    public static final int TYPE_PM25 = 0;
    public static final int TYPE_PM100 = 1;
    public static final int TYPE_O3 = 2;
    public static final int TYPE_NO2 = 3;
    public static final int TYPE_CO = 4;
    public static final int TYPE_SO2 = 5;
    public static final int TYPE_HUMIDITY = 6;
    public static final int TYPE_TEMPARATURE = 7;
    public static final int TYPE_CO2 = 8;
    public static final int TYPE_VOC = 9;

    /** The tblAQX column of each type. */
    private static final String[] COLUMNS = {"pm25", "pm100", "o3", "no2", "co", "so2", "humidity", "temperature", "co2", "voc"};
    private static final int[] NAMES = {R.string.aqx_condition_data_pm25, R.string.aqx_condition_data_pm100,
            R.string.aqx_condition_data_o3, R.string.aqx_condition_data_no2, R.string.aqx_condition_data_co,
            R.string.aqx_condition_data_so2, R.string.aqx_condition_data_humidity, R.string.aqx_condition_data_temperature,
            R.string.aqx_condition_data_co2, R.string.aqx_condition_data_voc};
    private static final int[] UNITS = {R.string.aqx_condition_unit_pm, R.string.aqx_condition_unit_pm,
            R.string.aqx_condition_unit_ppb, R.string.aqx_condition_unit_ppb, R.string.aqx_condition_unit_ppm,
            R.string.aqx_condition_unit_ppb, R.string.aqx_condition_unit_percentage, R.string.aqx_condition_unit_temperature,
            R.string.aqx_condition_unit_ppm, R.string.aqx_condition_unit_ppb};

    /** The ranges of the range tabs (hour, day, week, month) and the bucket each is averaged in. */
    private static final long[] RANGE_SECONDS = {3600, 3600 * 24, 3600 * 24 * 7, 3600 * 24 * 30};
    private static final long[] RANGE_BUCKETS = {60, 1800, 3600 * 3, 3600 * 12};
    private static final int[] RANGE_IDS = {R.id.airplan_chart_range_hour, R.id.airplan_chart_range_day,
            R.id.airplan_chart_range_week, R.id.airplan_chart_range_month};

    /** The period the current average is taken over, as the home screen's trend. */
    private static final long AVG_PERIOD = 3600 * 24;

    private int mDataType = TYPE_PM25;
    private String mMac = "";
    private AQXSite mAQXSite;
    private int mRange = 1;

    private TextView mTitle;
    private TextView mTitleLabel;
    private TextView mTitleUnit;
    private TextView mRecommend;
    private TextView mMeasureDatetime;
    private RadioGroup mRangeGroup;
    private ChartView mChart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDataType = bundle.getInt("datatype", TYPE_PM25);
            setSensorName(bundle.getString("mac"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_air_plan_chart, container, false);
        mTitle = (TextView) view.findViewById(R.id.airplan_chart_title);
        mTitleLabel = (TextView) view.findViewById(R.id.airplan_chart_title_label);
        mTitleUnit = (TextView) view.findViewById(R.id.airplan_chart_title_unit);
        mRecommend = (TextView) view.findViewById(R.id.airplan_chart_recommend);
        mMeasureDatetime = (TextView) view.findViewById(R.id.airplan_chart_measure_datetime);
        mChart = (ChartView) view.findViewById(R.id.airplan_chart);
        mRangeGroup = (RadioGroup) view.findViewById(R.id.airplan_chart_range);

        mRangeGroup.check(RANGE_IDS[mRange]);
        mRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < RANGE_IDS.length; i++) {
                    if (RANGE_IDS[i] == checkedId && i != mRange) {
                        mRange = i;
                        refreshHistory(true, 0, false);
                    }
                }
            }
        });
        showTitle();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHistory(false, 0, true);
    }

    /** Sets the measure shown (a TYPE_* value); the caller refreshes the history afterwards. */
    public void setDataType(int dataType) {
        mDataType = dataType;
        showTitle();
    }

    /** Sets the sensor shown by its MAC; "" (or null) is the outdoor site. */
    public void setSensorName(String mac) {
        mMac = mac == null ? "" : mac;
    }

    /** Sets the outdoor site whose rows an outdoor page ("" sensor) shows. */
    public void setOutdoorAQXSite(AQXSite aqxSite) {
        mAQXSite = aqxSite;
    }

    /**
     * One auto-play step from HomeActivity's timer: steps 0 to 3 show the hour, day, week and
     * month range; any other step moves to the next range.
     */
    public void performAutoPlay(int step) {
        int range = (step >= 0 && step < RANGE_IDS.length) ? step : (mRange + 1) % RANGE_IDS.length;
        if (mRangeGroup != null) {
            mRangeGroup.check(RANGE_IDS[range]);
        } else {
            mRange = range;
        }
    }

    /**
     * Reads the rows of the shown range from tblAQX, averaged per bucket, and draws them.
     *
     * @param clear      true empties the chart until the rows arrive (a new range or measure)
     * @param endTime    epoch seconds of the range's right edge; 0 is now
     * @param withStatus true also refreshes the average status once the rows are drawn
     */
    public void refreshHistory(boolean clear, long endTime, final boolean withStatus) {
        if (getActivity() == null || mChart == null) {
            return;
        }
        final long to = endTime > 0 ? endTime : System.currentTimeMillis() / 1000;
        final long from = to - RANGE_SECONDS[mRange];
        final int dataType = mDataType;
        final boolean dateLabels = RANGE_SECONDS[mRange] > AVG_PERIOD;
        List<String> args = new ArrayList<String>();
        String selection = getSourceSelection(args);
        if (clear || selection == null) {
            mChart.setData(new long[0], new float[0], from, to, dateLabels);
        }
        if (selection == null) {
            return;
        }
        LOG.info(String.format("refreshHistory:%s,%d,%d-%d", mMac, dataType, from, to));

        long bucket = RANGE_BUCKETS[mRange];
        String[] columns = {"(meatureDatetime/" + bucket + ")*" + bucket + " AS t", "AVG(" + COLUMNS[dataType] + ") AS v",
                "MAX(meatureDatetime) AS latest"};
        args.add(String.valueOf(from));
        args.add(String.valueOf(to));

        AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", columns,
                selection + " AND meatureDatetime>? AND meatureDatetime<=?", args.toArray(new String[args.size()]),
                "t", null, "t ASC", null,
                new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray rows) {
                        if (getActivity() == null || mChart == null || dataType != mDataType) {
                            return;
                        }
                        int length = rows == null ? 0 : rows.length();
                        long[] times = new long[length];
                        float[] values = new float[length];
                        int count = 0;
                        long latest = 0;
                        for (int i = 0; i < length; i++) {
                            JSONObject row = rows.optJSONObject(i);
                            double v = row.optDouble("v", Double.NaN);
                            if (Double.isNaN(v)) {
                                continue;
                            }
                            times[count] = row.optLong("t");
                            values[count] = toShownUnit((float) v);
                            latest = Math.max(latest, row.optLong("latest"));
                            count++;
                        }
                        long[] t = new long[count];
                        float[] val = new float[count];
                        System.arraycopy(times, 0, t, 0, count);
                        System.arraycopy(values, 0, val, 0, count);
                        mChart.setData(t, val, from, to, dateLabels);

                        if (latest > 0) {
                            Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
                            mMeasureDatetime.setText(String.format(getString(R.string.air_plan_chart_meature_format),
                                    Utils.datetimeFormat.format(new Date(latest * 1000))));
                        } else {
                            mMeasureDatetime.setText("");
                        }
                        if (withStatus) {
                            refreshAvgStatus();
                        }
                    }

                    @Override
                    public void failure() {
                        Log.d(TAG, "refreshHistory failed");
                    }
                });
    }

    /**
     * Shows the average of the measure over the last 24 h and its status (the Utils status text
     * of the measure; the measures without one show the average alone).
     */
    public void refreshAvgStatus() {
        if (getActivity() == null || mRecommend == null) {
            return;
        }
        List<String> args = new ArrayList<String>();
        String selection = getSourceSelection(args);
        if (selection == null) {
            mTitleLabel.setText("--");
            mRecommend.setText("");
            return;
        }
        final int dataType = mDataType;
        String[] columns = {"AVG(" + COLUMNS[dataType] + ") AS v"};
        args.add(String.valueOf(System.currentTimeMillis() / 1000 - AVG_PERIOD));

        AirPlanDatabaseHelper.asyncQuery(getActivity(), "tblAQX", columns, selection + " AND meatureDatetime>?",
                args.toArray(new String[args.size()]), null, null, null, null, new AirPlanDatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray rows) {
                        if (getActivity() == null || dataType != mDataType) {
                            return;
                        }
                        JSONObject row = rows == null ? null : rows.optJSONObject(0);
                        double v = row == null ? Double.NaN : row.optDouble("v", Double.NaN);
                        if (Double.isNaN(v)) {
                            mTitleLabel.setText("--");
                            mRecommend.setText("");
                            return;
                        }
                        mTitleLabel.setText(String.format(Locale.US, "%.1f", toShownUnit((float) v)));
                        String status = getStatus(getActivity(), dataType, (float) v);
                        mRecommend.setText(status == null ? "" : status);
                    }

                    @Override
                    public void failure() {
                        Log.d(TAG, "refreshAvgStatus failed");
                    }
                });
    }

    /** The status text Utils gives for a value of the measure, or null for the measures without one. */
    private String getStatus(Context context, int dataType, float value) {
        AQXCondition aqx = new AQXCondition();
        switch (dataType) {
            case TYPE_PM25:
                aqx.setPM25(value);
                return Utils.getPM25Status(context, aqx);
            case TYPE_PM100:
                aqx.setPM100(value);
                return Utils.getPM100Status(context, aqx);
            case TYPE_HUMIDITY:
                aqx.setHumidity(value);
                return Utils.getHumidityStatus(context, aqx);
            case TYPE_TEMPARATURE:
                aqx.setTemperature(value);
                return Utils.getTemperatureStatus(context, aqx);
            case TYPE_CO2:
                aqx.setCO2(value);
                return Utils.getCO2Status(context, aqx);
            case TYPE_VOC:
                aqx.setVOC(value);
                if (getActivity().getSharedPreferences("DEVICE_" + mMac, Context.MODE_MULTI_PROCESS)
                        .getString("SKU", "SKU1").equalsIgnoreCase("SKU2")) {
                    return Utils.getGasAvgStatus(context, aqx);
                }
                return Utils.getVOCStatus(context, aqx);
            default:
                return null;
        }
    }

    /**
     * The WHERE clause picking this page's rows, its arguments added to args: the sensor's own
     * rows (aqxSite_id -1), or the outdoor site's; null when an outdoor page has no site yet.
     */
    private String getSourceSelection(List<String> args) {
        if (mMac.length() > 0) {
            args.add(mMac);
            args.add("-1");
            return "macAddress=? AND aqxSite_id=?";
        }
        if (mAQXSite == null) {
            return null;
        }
        args.add(String.valueOf(mAQXSite.getId()));
        return "aqxSite_id=?";
    }

    /** Temperatures are stored in degC and shown in degF when the TemperaturUnit preference is false. */
    private float toShownUnit(float value) {
        if (mDataType == TYPE_TEMPARATURE && !isCelsius()) {
            return (float) Utils.temperatureC2F(value);
        }
        return value;
    }

    private boolean isCelsius() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TemperaturUnit", true);
    }

    private void showTitle() {
        if (mTitle == null || getActivity() == null) {
            return;
        }
        mTitle.setText(NAMES[mDataType]);
        if (mDataType == TYPE_TEMPARATURE && !isCelsius()) {
            mTitleUnit.setText(R.string.aqx_condition_unit_temperature_f);
        } else {
            mTitleUnit.setText(UNITS[mDataType]);
        }
    }

    /**
     * The chart itself: the points as a polyline over the range, with the lowest and highest
     * value on the left axis and the range's start, middle and end time under it.
     */
    public static class ChartView extends View {

        private long[] mTimes = new long[0];
        private float[] mValues = new float[0];
        private long mFrom;
        private long mTo;
        private boolean mDateLabels;
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = context.getResources().getDisplayMetrics().density;
            mLinePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(2 * density);
            mAxisPaint.setColor(Color.GRAY);
            mAxisPaint.setStrokeWidth(density);
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextSize(12 * density);
        }

        /**
         * Sets the points (epoch seconds, ascending, and their values) and the range they are
         * drawn over; dateLabels labels the time axis with dates instead of times of day.
         */
        public void setData(long[] times, float[] values, long from, long to, boolean dateLabels) {
            mTimes = times;
            mValues = values;
            mFrom = from;
            mTo = to;
            mDateLabels = dateLabels;
            invalidate();
        }

        public int getPointCount() {
            return mTimes.length;
        }

        public float getValue(int index) {
            return mValues[index];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float textSize = mTextPaint.getTextSize();
            float left = mTextPaint.measureText("0000.0") + textSize / 2;
            float top = textSize;
            float right = getWidth() - textSize;
            float bottom = getHeight() - textSize * 2;
            if (right <= left || bottom <= top || mTo <= mFrom) {
                return;
            }
            canvas.drawLine(left, top, left, bottom, mAxisPaint);
            canvas.drawLine(left, bottom, right, bottom, mAxisPaint);

            SimpleDateFormat format = new SimpleDateFormat(mDateLabels ? "MM/dd" : "HH:mm", Locale.US);
            long[] labelTimes = {mFrom, (mFrom + mTo) / 2, mTo};
            for (int i = 0; i < labelTimes.length; i++) {
                String label = format.format(new Date(labelTimes[i] * 1000));
                float x = left + (right - left) * i / 2 - mTextPaint.measureText(label) * i / 2;
                canvas.drawText(label, x, bottom + textSize * 1.5f, mTextPaint);
            }
            if (mValues.length == 0) {
                canvas.drawText("--", (left + right) / 2, (top + bottom) / 2, mTextPaint);
                return;
            }

            float min = mValues[0];
            float max = mValues[0];
            for (float v : mValues) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min < 1) {
                max += 0.5f;
                min -= 0.5f;
            }
            canvas.drawText(String.format(Locale.US, "%.1f", max), 0, top + textSize / 2, mTextPaint);
            canvas.drawText(String.format(Locale.US, "%.1f", min), 0, bottom, mTextPaint);

            Path path = new Path();
            for (int i = 0; i < mValues.length; i++) {
                float x = left + (right - left) * (Math.max(mTimes[i], mFrom) - mFrom) / (float) (mTo - mFrom);
                float y = bottom - (bottom - top) * (mValues[i] - min) / (max - min);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                canvas.drawCircle(x, y, mLinePaint.getStrokeWidth(), mLinePaint);
            }
            canvas.drawPath(path, mLinePaint);
        }
    }
}
