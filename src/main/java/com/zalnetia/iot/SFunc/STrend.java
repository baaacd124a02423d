/*
 * Draws one or more time-series lines from a JSON payload on a LineChart and keeps the x-axis
 * labels matched to the visible time span. The constructor sets up touch, zoom and selection once.
 * UpdateTrend then either refills the existing line sets in place or rebuilds them, and afterwards
 * sets up both axes and redraws. Each point's x value is its time in seconds minus the payload's
 * MinTime, and both the marker and the axis formatter add that base back. TimeMode is shared
 * state: it is set from the full span on each update and from the visible span after each gesture,
 * and the label formatter reads it at draw time.
 */
package com.zalnetia.iot.SFunc;

import android.graphics.Color;
import android.view.MotionEvent;

import com.zalnetia.iot.CBMain;
import com.zalnetia.iot.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class STrend
{
    private CBMain Act;
    private SMethods SM;
    private LineChart mChart;
    private int TimeMode = 2;
    public STrend(CBMain ActIn,LineChart mChartin)
    {
        // Setup failures are reported by toasts instead of being thrown to the caller, so the
        // object can exist without a configured chart.
        try
        {
            Act = ActIn;
            SM = Act.SM;
            mChart = mChartin;
            InitChart();
        }
        catch (Exception e)
        {
            SM.UIToast(R.string.CM_Error_PrepareData);
            SM.DebugToast("STrend",e.getMessage());
        }
    }
    private void InitChart()
    {
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Markers are turned off whenever the chart is rebuilt, so a selection is what
                // makes them visible again.
                mChart.setDrawMarkers(true);
                // Pans to the selected point over 500 ms, using the axis its own data set is
                // plotted against.
                mChart.centerViewToAnimated(e.getX(), e.getY(),
                        mChart.getData().getDataSetByIndex(h.getDataSetIndex()).getAxisDependency(),500);
            }

            @Override
            public void onNothingSelected() {

            }
        });
        Description MDescription = new Description();
        MDescription.setText("");
        mChart.getDescription().setEnabled(true);
        mChart.setDescription(MDescription);
        mChart.setHasTransientState(false);
        mChart.setHardwareAccelerationEnabled(true);
        mChart.setTouchEnabled(true);
        mChart.setClickable(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);
        mChart.setDrawMarkers(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setBackgroundColor(Color.WHITE);
        mChart.setExtraBottomOffset(Act.SM.convertDpToPixel(1));
        mChart.setExtraRightOffset(Act.SM.convertDpToPixel(5));
        mChart.setNoDataText(SM.IDStr(R.string.CM_Error_NoData));
        // Double-tap zoom and vertical scaling are off, so zooming only ever narrows the time
        // range.
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleYEnabled(false);
        mChart.setAutoScaleMinMaxEnabled(true);
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Reads the visible x range in seconds once a pan or pinch ends, so the label
                // detail follows the zoom level. Labels drawn after this use the new mode.
                float Start =  mChart.getLowestVisibleX();
                float End = mChart.getHighestVisibleX();
                TimeModeReader(Start,End);
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });
    }
    public void UpdateTrend(JSONObject TrendInfoJOB) throws Exception
    {
        // Data goes in before SetTrend, because SetTrend sets axis limits and redraws what is
        // already loaded.
        UpdateData(TrendInfoJOB);
        SetTrend(TrendInfoJOB);
    }
    private void UpdateData(JSONObject TrendInfoJOB) throws Exception
    {
        if(mChart.getData() != null)
        {
            JSONArray DataJA =SM.JAGetter(TrendInfoJOB,"MainTrendJA");
            int LineCount = mChart.getData().getDataSetCount();
            // The sets are reused only when the number of lines is unchanged. For example, with 2
            // lines shown and 3 received, the chart is rebuilt so the new line gets its own colour
            // and settings.
            if(LineCount <= 0 || DataJA.length() != LineCount)
            {
                CreateNewChart(TrendInfoJOB);
            }
            else
            {
                long MinTime = SM.JSONLongGetter(TrendInfoJOB,"MinTime");
                for(int SCount = 0;SCount < LineCount;SCount++)
                {
                    JSONObject IJOB = DataJA.getJSONObject(SCount);
                    JSONArray IJA = IJOB.getJSONArray("TrendJA");
                    // The cast holds because, in this class, chart data is only set by
                    // CreateNewChart, and that method builds LineDataSet objects only.
                    LineDataSet set = (LineDataSet) mChart.getData().getDataSetByIndex(SCount);
                    set.setValues(TrendJAToAL(IJA,MinTime));
                }
                // The marker reads the points' times from the same MinTime base as their x offsets.
                ((SMarker) mChart.getMarker()).SetMinTime(MinTime);
                // Both calls are needed: the first makes the data recompute its min and max, and
                // the second makes the chart recompute its axes and offsets for the new values.
                mChart.getData().notifyDataChanged();
                mChart.notifyDataSetChanged();
            }
        }
        else
        {
            CreateNewChart(TrendInfoJOB);
        }
    }
    private void CreateNewChart(JSONObject TrendInfoJOB) throws Exception
    {
        JSONArray DataJA =SM.JAGetter(TrendInfoJOB,"MainTrendJA");
        long MinTime = SM.JSONLongGetter(TrendInfoJOB,"MinTime");
        List<ILineDataSet> dataSets = new ArrayList<>();
        for(int DataCount = 0;DataCount < DataJA.length();DataCount++)
        {
            JSONObject IDataJOB = DataJA.getJSONObject(DataCount);
            String DataColor = SM.JSONStrGetter(IDataJOB,"ColorID");
            // A series without a ColorID falls back to the fixed default colour. Both the line and
            // its fill use that colour.
            if(DataColor.length() == 0)
                DataColor = "#96d9e7";
            JSONArray DataValueJA = IDataJOB.getJSONArray("TrendJA");
            ArrayList<Entry>DataValue = TrendJAToAL(DataValueJA,MinTime);
            LineDataSet set = new LineDataSet(DataValue,"LineData"+DataCount);
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setColor(Color.parseColor(DataColor));
            set.setLineWidth(2f);
            set.setFillAlpha(65);
            set.setFillColor(Color.parseColor(DataColor));
            set.setHighLightColor(Color.rgb(100,100,100));
            set.setHighlightEnabled(true);
            set.setDrawCircleHole(false);
            set.setDrawCircles(false);
            dataSets.add(set);
        }
        // Markers stay hidden after a rebuild until the user selects a point.
        mChart.setDrawMarkers(false);
        if(dataSets.size() > 0)
        {
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            // The marker is created only once and then reused. It gets the new MinTime on every
            // rebuild so its times match the new offsets.
            SMarker ChartMarker = (SMarker) mChart.getMarker();
            if(ChartMarker == null)
            {
                ChartMarker = new SMarker(Act,mChart);
                mChart.setMarker(ChartMarker);
            }
            ChartMarker.SetMinTime(MinTime);
            mChart.setData(data);
        }
        else
        {
            // An empty MainTrendJA clears the chart, so the no-data text is shown and later
            // updates take the rebuild path again.
            mChart.clear();
        }
    }
    private ArrayList<Entry> TrendJAToAL(JSONArray TrendJA,long MinTime) throws Exception
    {
        ArrayList<Entry>NewValue = new ArrayList<>();
        for(int Time = 0;Time<TrendJA.length();Time++)
        {
            JSONObject TPoint = TrendJA.getJSONObject(Time);
            // Storing offsets instead of absolute seconds keeps x values small enough for float
            // precision. For example, with MinTime 1000, a point at Time 1060 is plotted at x =
            // 60.
            float TTime = (float)(SM.JSONLongGetter(TPoint,"Time") - MinTime);
            float TValue = SM.JSONFloatGetter(TPoint,"Value");
            NewValue.add(new Entry(TTime,TValue));
        }
        return(NewValue);
    }
    private void SetTrend(JSONObject TrendInfoJOB)
    {
        // Granularity is the smallest step between x labels, in seconds, and defaults to 2.
        int Points = SM.JSONIntGetter(TrendInfoJOB,"Granularity",2);
        float MinValue = SM.JSONFloatGetter(TrendInfoJOB,"MinValue");
        float MaxValue = SM.JSONFloatGetter(TrendInfoJOB,"MaxValue");
        long MinTime = SM.JSONLongGetter(TrendInfoJOB,"MinTime");
        long MaxTime = SM.JSONLongGetter(TrendInfoJOB,"MaxTime");
        String Anim = SM.JSONStrGetter(TrendInfoJOB,"Anim");
        // Sets the label detail from the whole MinTime to MaxTime range, so each update resets any
        // zoom-based mode.
        TimeModeReader(MinTime,MaxTime);
        Legend MLegend = mChart.getLegend();
        MLegend.setEnabled(false);
        // The year and date are captured once, when SetTrend runs. Labels for that same year or
        // day are shortened against this snapshot, and the formatter reuses Cal for each label it
        // builds.
        Calendar Cal = Calendar.getInstance();
        final int CYear = Cal.get(Calendar.YEAR);
        final int CMonth = Cal.get(Calendar.MONTH) + 1;
        final int CDay = Cal.get(Calendar.DAY_OF_MONTH);
        XAxis mXAxis = mChart.getXAxis();
        mXAxis.setTextSize(10f);
        mXAxis.setTextColor(Color.GRAY);
        mXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        mXAxis.setDrawGridLines(false);
        mXAxis.setDrawAxisLine(false);
        mXAxis.setAxisMinimum(0);
        // The axis spans 0 to MaxTime minus MinTime, the same offset scale the entries use.
        mXAxis.setAxisMaximum(MaxTime- MinTime);
        mXAxis.setLabelRotationAngle(0);
        mXAxis.setGranularityEnabled(true);
        mXAxis.setGranularity(Points);
        mXAxis.setLabelCount(2,false);
        mXAxis.setYOffset(SM.convertDpToPixel(5));
        mXAxis.setDrawAxisLine(true);
        mXAxis.setAvoidFirstLastClipping(true);
        final long XStartTime = MinTime;
        mXAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                String RetStr;
                try
                {
                    // Turns the offset back into absolute seconds, then into milliseconds for
                    // Calendar. Any fraction of the offset is dropped by the cast to long.
                    Cal.setTimeInMillis(((long)value+XStartTime)*1000L);
                    int[] CAry = SM.CalToAry(Cal,"Both");
                    // The formatter treats elements 0 to 5 of the array as year, month, day, hour,
                    // minute and second.
                    boolean YESame = (CAry[0] == CYear)?true:false;
                    boolean MDSame = (YESame && CAry[1] == CMonth && CAry[2] == CDay)?true:false;
                    // The year is dropped when it matches the current year, and the month and day
                    // are dropped only when the whole date is today. For example, a point today at
                    // 14:05 in mode 2 is labelled " 14:05", while one on another day of this year
                    // reads "3/9 14:05".
                    RetStr = (YESame?"":CAry[0]+"/")+(MDSame?"":CAry[1]+"/")+(MDSame?"":CAry[2]);
                    String Temp = "";
                    if(TimeMode == 1)
                    {
                        Temp = "AM";
                        if(CAry[3] >=12 )
                        {
                            Temp = "PM ";
                            CAry[3] -= 12;
                        }
                        RetStr += " "+Temp+TTS(CAry[3]);
                    }
                    if(TimeMode == 2 || TimeMode == 3)
                    {
                        RetStr += " "+TTS(CAry[3])+":"+TTS(CAry[4]);
                    }
                    if(TimeMode == 3)
                    {
                        RetStr += ":"+TTS(CAry[5]);
                    }
                }
                catch (Exception e)
                {
                    // If any step fails, the raw offset is shown instead, so one bad value cannot
                    // break the axis.
                    RetStr = String.valueOf(value);
                }
                return(RetStr);
            }
        });
        YAxis LeftAxies = mChart.getAxisLeft();
        LeftAxies.setTextColor(Color.GRAY);
        LeftAxies.setTextSize(10f);
        // The y range is fixed by the payload's MinValue and MaxValue rather than by the data.
        LeftAxies.setAxisMinimum(MinValue);
        LeftAxies.setAxisMaximum(MaxValue);
        LeftAxies.setDrawGridLines(true);
        LeftAxies.setGranularityEnabled(true);
        YAxis RightAxies = mChart.getAxisRight();
        RightAxies.setEnabled(false);
        // Any Anim value except the exact text "False" plays a 1000 ms horizontal animation, which
        // also redraws the chart. Otherwise the chart is just invalidated.
        if(!Anim.equals("False"))
            mChart.animateX(1000);
        else
            mChart.invalidate();
    }
    // Chooses how much time detail the x-axis labels show from the span in seconds
    private void TimeModeReader(float StartTime,float EndTime)
    {
        // The thresholds are 7 days and 2 hours in seconds. For example, a span of 3600 falls
        // through to mode 3, and a span of 2 days gives mode 2.
        if(EndTime - StartTime > 604800)
        {
            TimeMode = 0;
        }
        else if(EndTime - StartTime > 86400)
        {
            TimeMode = 2;
        }
        else if(EndTime - StartTime > 7200)
        {
            TimeMode = 2;
        }
        else
        {
            TimeMode = 3;
        }
    }
    private String TTS(int Time)
    {
        String Temp  =String.valueOf(Time);
        // Pads to two digits, so 7 becomes "07" while 12 stays "12".
        if(Temp.length() == 1)
            Temp = "0"+Temp;
        return (Temp);
    }
}
