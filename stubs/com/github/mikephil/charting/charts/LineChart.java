/*
 * Stand-in for the MPAndroidChart library, which is not served by Maven Central: a plain View that
 * keeps the line data, axes, legend, description, marker, listeners and highlight it is given and
 * draws each data set as a polyline in its colour, scaled to the axes' bounds (set, or taken from
 * the data). Touch: a tap highlights the nearest point (tapping it again clears it) and reports it to
 * the OnChartValueSelectedListener; dragging pans and pinching or double tapping zooms along x only;
 * every gesture is reported to the OnChartGestureListener.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;

/**
 * Holds the chart's settings and data, and works out everything else on demand. CalcBounds turns
 * the data and any axis limits into the x range, the visible window (from Zoom and ViewStart) and
 * one y range per axis; CalcContent fits the plot rectangle around the measured labels and legend;
 * Px and Py map values into that rectangle. onDraw and onTouchEvent both run these two steps
 * first, so hit tests use the same mapping as drawing. Pans, pinches, double taps, flings and
 * centerViewToAnimated change only Zoom and ViewStart, and every new ViewStart passes through
 * ClampStart, which keeps the window inside the x range.
 */
public class LineChart extends View {
    private static final float MAX_ZOOM = 1000f;
    private static final int MAX_VALUES_DRAWN = 100;

    private LineData Data;
    private final XAxis TheXAxis = new XAxis();
    private final YAxis AxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis AxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend TheLegend = new Legend();
    private Description TheDescription = new Description();
    private IMarker Marker;
    private boolean DrawMarkers = true;
    private Highlight Highlighted;
    private OnChartValueSelectedListener SelectedListener;
    private OnChartGestureListener GestureListener;
    private String NoDataText = "No chart data available.";

    private boolean TouchEnabled = true;
    private boolean DragEnabled = true;
    private boolean ScaleXEnabled = true;
    private boolean PinchZoom = false;
    private boolean DoubleTapToZoom = true;
    private boolean HighlightPerDrag = true;
    private boolean AutoScaleMinMax = false;
    private boolean DrawGridBackground = false;
    private float DragDecelerationFrictionCoef = 0.9f;
    private float ExtraBottomOffset = 0f;
    private float ExtraRightOffset = 0f;

    /** Zoom along x (1 shows the whole range) and the share of the range left of the visible part. */
    private float Zoom = 1f;
    private float ViewStart = 0f;
    /** Share of the x range drawn so far by animateX. */
    private float Phase = 1f;
    private ValueAnimator PhaseAnimator;
    private ValueAnimator CenterAnimator;
    private float FlingVelocity;
    private long FlingTime;

    private ChartGesture LastGesture = ChartGesture.NONE;
    private MotionEvent CurrentEvent;
    private boolean Scaling = false;
    private GestureDetector Gestures;
    private ScaleGestureDetector ScaleDetector;

    // Bounds, worked out from the data and axes before each draw or touch.
    private final RectF Content = new RectF();
    private float XMin, XMax, VisLow, VisWidth;
    private final float[] YLo = new float[2];
    private final float[] YHi = new float[2];

    private float Density;
    private final Paint LinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint GridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path LinePath = new Path();
    private final DecimalFormat ValueFormat = new DecimalFormat("#,##0.##");

    public LineChart(Context context) {
        super(context);
        Init(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {
        Density = context.getResources().getDisplayMetrics().density;
        Gestures = new GestureDetector(context, new TapAndDragListener());
        ScaleDetector = new ScaleGestureDetector(context, new PinchListener());
    }

    /* Data ---------------------------------------------------------------------------------- */

    public void setData(LineData data) {
        Data = data;
        Highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return Data;
    }

    /** Drops the data, so the no-data text shows. */
    public void clear() {
        Data = null;
        Highlighted = null;
        invalidate();
    }

    /** Call after the data changed; the bounds are worked out again for the next draw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setNoDataText(String text) {
        NoDataText = text;
        invalidate();
    }

    /* Parts ---------------------------------------------------------------------------------- */

    public XAxis getXAxis() {
        return TheXAxis;
    }

    public YAxis getAxisLeft() {
        return AxisLeft;
    }

    public YAxis getAxisRight() {
        return AxisRight;
    }

    public Legend getLegend() {
        return TheLegend;
    }

    public Description getDescription() {
        return TheDescription;
    }

    public void setDescription(Description description) {
        TheDescription = description;
    }

    public void setMarker(IMarker marker) {
        Marker = marker;
    }

    public IMarker getMarker() {
        return Marker;
    }

    /** Whether the marker is drawn at the highlighted point. */
    public void setDrawMarkers(boolean enabled) {
        DrawMarkers = enabled;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        DrawGridBackground = enabled;
    }

    /** Extra space under the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        ExtraBottomOffset = offset;
    }

    /** Extra space right of the chart, in dp. */
    public void setExtraRightOffset(float offset) {
        ExtraRightOffset = offset;
    }

    /** Whether the y range follows the visible points (an axis with a set minimum/maximum keeps it). */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        AutoScaleMinMax = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    /* Touch settings -------------------------------------------------------------------------- */

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        SelectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        GestureListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        TouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        DragEnabled = enabled;
    }

    /** Turns zooming on or off; this stand-in zooms along x only. */
    public void setScaleEnabled(boolean enabled) {
        // Only the x flag is set here, whereas MPAndroidChart's setScaleEnabled turns on zooming
        // along both x and y.
        ScaleXEnabled = enabled;
    }

    /** This stand-in zooms along x only, so y zooming stays off whatever is set here. */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** true: a pinch zooms by its overall spread; false: by its horizontal spread. */
    public void setPinchZoom(boolean enabled) {
        // In MPAndroidChart, pinch zoom scales x and y together; in this stub, either setting
        // zooms along x only.
        PinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        DoubleTapToZoom = enabled;
    }

    /** Whether dragging over a chart that cannot pan moves the highlight along. */
    public void setHighlightPerDragEnabled(boolean enabled) {
        HighlightPerDrag = enabled;
    }

    /** How much of a fling's speed is kept per frame, from 0 (stops at once) to just under 1. */
    public void setDragDecelerationFrictionCoef(float coef) {
        DragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    /* Viewport ------------------------------------------------------------------------------ */

    public float getLowestVisibleX() {
        CalcBounds();
        return Math.max(XMin, VisLow);
    }

    public float getHighestVisibleX() {
        CalcBounds();
        return Math.min(XMax, VisLow + VisWidth);
    }

    /**
     * Pans, over duration ms, so that xValue is in the middle of the visible range (as far as the
     * range allows). The y value is not used, since y does not zoom.
     */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        // MPAndroidChart also moves the y range so that yValue on the given axis ends up in the
        // middle; this stub uses only xValue and ignores both yValue and axis.
        CalcBounds();
        float Range = XMax - XMin;
        float Target = ClampStart((xValue - XMin - VisWidth / 2f) / Range);
        StopAnimations();
        if (duration <= 0 || Target == ViewStart) {
            ViewStart = Target;
            invalidate();
            return;
        }
        CenterAnimator = ValueAnimator.ofFloat(ViewStart, Target);
        CenterAnimator.setDuration(duration);
        CenterAnimator.addUpdateListener(a -> {
            ViewStart = ClampStart((Float) a.getAnimatedValue());
            invalidate();
        });
        CenterAnimator.start();
    }

    /** Draws the lines from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        if (PhaseAnimator != null)
            PhaseAnimator.cancel();
        if (durationMillis <= 0) {
            Phase = 1f;
            invalidate();
            return;
        }
        PhaseAnimator = ValueAnimator.ofFloat(0f, 1f);
        PhaseAnimator.setDuration(durationMillis);
        PhaseAnimator.addUpdateListener(a -> {
            Phase = (Float) a.getAnimatedValue();
            invalidate();
        });
        Phase = 0f;
        PhaseAnimator.start();
    }

    /** Highlights the first given point, or clears the highlight for null or an empty array. */
    public void highlightValues(Highlight[] highs) {
        // Only the first element is kept. MPAndroidChart keeps and draws every highlight in the
        // array.
        Highlighted = (highs == null || highs.length == 0) ? null : highs[0];
        invalidate();
    }

    /* Bounds -------------------------------------------------------------------------------- */

    private void CalcBounds() {
        boolean HasData = Data != null && Data.getEntryCount() > 0;
        float DMinX = HasData ? Data.getXMin() : 0f;
        float DMaxX = HasData ? Data.getXMax() : 1f;
        XMin = TheXAxis.isAxisMinCustom() ? TheXAxis.getAxisMinimum() : DMinX;
        XMax = TheXAxis.isAxisMaxCustom() ? TheXAxis.getAxisMaximum() : DMaxX;
        if (!(XMax > XMin)) {
            XMin -= 0.5f;
            XMax += 0.5f;
        }
        float Range = XMax - XMin;
        ViewStart = ClampStart(ViewStart);
        VisWidth = Range / Zoom;
        VisLow = XMin + ViewStart * Range;

        for (int A = 0; A < 2; A++) {
            YAxis Axis = A == 0 ? AxisLeft : AxisRight;
            YAxis.AxisDependency Dep = Axis.getAxisDependency();
            float Lo = Float.MAX_VALUE, Hi = -Float.MAX_VALUE;
            if (HasData && AutoScaleMinMax) {
                float VisHigh = VisLow + VisWidth;
                for (ILineDataSet Set : Data.getDataSets()) {
                    if (Set.getAxisDependency() != Dep)
                        continue;
                    for (int i = 0; i < Set.getEntryCount(); i++) {
                        Entry E = Set.getEntryForIndex(i);
                        if (E.getX() >= VisLow && E.getX() <= VisHigh) {
                            Lo = Math.min(Lo, E.getY());
                            Hi = Math.max(Hi, E.getY());
                        }
                    }
                }
            } else if (HasData) {
                Lo = Data.getYMin(Dep);
                Hi = Data.getYMax(Dep);
            }
            if (Lo > Hi) {
                Lo = 0f;
                Hi = 1f;
            }
            // Unset ends get 10 % of the data's span as room.
            float Space = (Hi - Lo) * 0.1f;
            if (Space == 0f)
                Space = Math.max(Math.abs(Hi) * 0.1f, 1f);
            Lo = Axis.isAxisMinCustom() ? Axis.getAxisMinimum() : Lo - Space;
            Hi = Axis.isAxisMaxCustom() ? Axis.getAxisMaximum() : Hi + Space;
            if (!(Hi > Lo)) {
                Lo -= 1f;
                Hi += 1f;
            }
            YLo[A] = Lo;
            YHi[A] = Hi;
        }
    }

    private float ClampStart(float start) {
        float Max = Math.max(0f, 1f - 1f / Zoom);
        if (Float.isNaN(start))
            return 0f;
        return Math.max(0f, Math.min(Max, start));
    }

    private float Px(float x) {
        return Content.left + (x - VisLow) / VisWidth * Content.width();
    }

    private float Py(float y, YAxis.AxisDependency dep) {
        int A = dep == YAxis.AxisDependency.RIGHT ? 1 : 0;
        return Content.bottom - (y - YLo[A]) / (YHi[A] - YLo[A]) * Content.height();
    }

    private float Dp(float dp) {
        return dp * Density;
    }

    /** Works out the plot area inside the view, leaving room for labels, legend and offsets. */
    private void CalcContent(float[] LeftLabels, float[] RightLabels, float[] XLabels) {
        float Base = Dp(5);
        float Left = getPaddingLeft() + Base;
        float Right = getPaddingRight() + Base + Dp(ExtraRightOffset);
        float Top = getPaddingTop() + Base;
        float Bottom = getPaddingBottom() + Base + Dp(ExtraBottomOffset);

        if (AxisLeft.isEnabled())
            Left += MaxLabelWidth(AxisLeft, LeftLabels) + Dp(AxisLeft.getXOffset());
        if (AxisRight.isEnabled())
            Right += MaxLabelWidth(AxisRight, RightLabels) + Dp(AxisRight.getXOffset());
        if (TheXAxis.isEnabled()) {
            float H = XLabelHeight(XLabels) + Dp(TheXAxis.getYOffset());
            XAxis.XAxisPosition Pos = TheXAxis.getPosition();
            if (Pos == XAxis.XAxisPosition.BOTTOM || Pos == XAxis.XAxisPosition.BOTH_SIDED)
                Bottom += H;
            if (Pos == XAxis.XAxisPosition.TOP || Pos == XAxis.XAxisPosition.BOTH_SIDED)
                Top += H;
        }
        if (TheLegend.isEnabled() && Data != null && Data.getDataSetCount() > 0) {
            SetText(TheLegend.getTextSize(), TheLegend.getTextColor());
            Bottom += TextPaint.getFontSpacing() + Dp(TheLegend.getYOffset());
        }
        Content.set(Left, Top, Math.max(Left + 1, getWidth() - Right), Math.max(Top + 1, getHeight() - Bottom));
    }

    private float MaxLabelWidth(YAxis axis, float[] values) {
        SetText(axis.getTextSize(), axis.getTextColor());
        float Max = 0f;
        for (float V : values)
            Max = Math.max(Max, TextPaint.measureText(axis.getFormattedLabel(V)));
        return Max;
    }

    private float XLabelHeight(float[] values) {
        SetText(TheXAxis.getTextSize(), TheXAxis.getTextColor());
        Paint.FontMetrics FM = TextPaint.getFontMetrics();
        float H = FM.descent - FM.ascent;
        float Angle = TheXAxis.getLabelRotationAngle();
        if (Angle == 0f)
            return H;
        double Rad = Math.toRadians(Angle);
        float Max = 0f;
        for (float V : values) {
            float W = TextPaint.measureText(TheXAxis.getFormattedLabel(V));
            Max = Math.max(Max, (float) (Math.abs(W * Math.sin(Rad)) + Math.abs(H * Math.cos(Rad))));
        }
        return Max;
    }

    private void SetText(float sizeDp, int color) {
        TextPaint.setTextSize(Dp(sizeDp));
        TextPaint.setColor(color);
        TextPaint.setStyle(Paint.Style.FILL);
    }

    /* Drawing ------------------------------------------------------------------------------- */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Data == null) {
            if (NoDataText != null && NoDataText.length() > 0) {
                SetText(12f, Color.rgb(247, 189, 51));
                TextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(NoDataText, getWidth() / 2f, getHeight() / 2f, TextPaint);
            }
            return;
        }
        CalcBounds();
        float[] LeftLabels = AxisLeft.computeLabelValues(YLo[0], YHi[0]);
        float[] RightLabels = AxisRight.computeLabelValues(YLo[1], YHi[1]);
        float[] XLabels = TheXAxis.computeLabelValues(VisLow, VisLow + VisWidth);
        CalcContent(LeftLabels, RightLabels, XLabels);

        if (DrawGridBackground) {
            GridPaint.setStyle(Paint.Style.FILL);
            GridPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(Content, GridPaint);
        }
        DrawYAxis(canvas, AxisLeft, LeftLabels);
        DrawYAxis(canvas, AxisRight, RightLabels);
        DrawXAxis(canvas, XLabels);

        canvas.save();
        canvas.clipRect(Content);
        float XCut = XMin + Phase * (XMax - XMin);
        for (ILineDataSet Set : Data.getDataSets())
            DrawSet(canvas, Set, XCut);
        canvas.restore();

        if (Data.isDrawValuesEnabled())
            DrawValues(canvas, XCut);
        DrawHighlight(canvas);
        DrawLegend(canvas);
        DrawDescription(canvas);
    }

    private void DrawYAxis(Canvas canvas, YAxis axis, float[] values) {
        if (!axis.isEnabled())
            return;
        boolean IsLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        GridPaint.setStyle(Paint.Style.STROKE);
        GridPaint.setStrokeWidth(Dp(0.7f));
        SetText(axis.getTextSize(), axis.getTextColor());
        TextPaint.setTextAlign(IsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics FM = TextPaint.getFontMetrics();
        float TextX = IsLeft ? Content.left - Dp(axis.getXOffset()) : Content.right + Dp(axis.getXOffset());
        for (float V : values) {
            float Y = Py(V, axis.getAxisDependency());
            if (Y < Content.top - 1 || Y > Content.bottom + 1)
                continue;
            if (axis.isDrawGridLinesEnabled()) {
                GridPaint.setColor(Color.rgb(224, 224, 224));
                canvas.drawLine(Content.left, Y, Content.right, Y, GridPaint);
            }
            canvas.drawText(axis.getFormattedLabel(V), TextX, Y - (FM.ascent + FM.descent) / 2f, TextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            GridPaint.setColor(Color.GRAY);
            float X = IsLeft ? Content.left : Content.right;
            canvas.drawLine(X, Content.top, X, Content.bottom, GridPaint);
        }
    }

    private void DrawXAxis(Canvas canvas, float[] values) {
        if (!TheXAxis.isEnabled())
            return;
        XAxis.XAxisPosition Pos = TheXAxis.getPosition();
        GridPaint.setStyle(Paint.Style.STROKE);
        GridPaint.setStrokeWidth(Dp(0.7f));
        SetText(TheXAxis.getTextSize(), TheXAxis.getTextColor());
        TextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics FM = TextPaint.getFontMetrics();
        float Angle = TheXAxis.getLabelRotationAngle();
        float Offset = Dp(TheXAxis.getYOffset());
        float LabelH = XLabelHeight(values);
        SetText(TheXAxis.getTextSize(), TheXAxis.getTextColor());
        TextPaint.setTextAlign(Paint.Align.CENTER);

        // Centre lines of the label rows, by position.
        float[] Rows;
        switch (Pos) {
            case TOP:
                Rows = new float[]{Content.top - Offset - LabelH / 2f};
                break;
            case BOTH_SIDED:
                Rows = new float[]{Content.top - Offset - LabelH / 2f, Content.bottom + Offset + LabelH / 2f};
                break;
            case TOP_INSIDE:
                Rows = new float[]{Content.top + Offset + LabelH / 2f};
                break;
            case BOTTOM_INSIDE:
                Rows = new float[]{Content.bottom - Offset - LabelH / 2f};
                break;
            default:
                Rows = new float[]{Content.bottom + Offset + LabelH / 2f};
        }
        for (int i = 0; i < values.length; i++) {
            float X = Px(values[i]);
            if (X < Content.left - 1 || X > Content.right + 1)
                continue;
            if (TheXAxis.isDrawGridLinesEnabled()) {
                GridPaint.setColor(Color.rgb(224, 224, 224));
                canvas.drawLine(X, Content.top, X, Content.bottom, GridPaint);
            }
            String Label = TheXAxis.getFormattedLabel(values[i]);
            float W = TextPaint.measureText(Label);
            if (TheXAxis.isAvoidFirstLastClippingEnabled() && Angle == 0f && (i == 0 || i == values.length - 1))
                X = Math.max(getPaddingLeft() + W / 2f, Math.min(getWidth() - getPaddingRight() - W / 2f, X));
            for (float Row : Rows) {
                float Baseline = Row - (FM.ascent + FM.descent) / 2f;
                if (Angle != 0f) {
                    canvas.save();
                    canvas.rotate(Angle, X, Row);
                    canvas.drawText(Label, X, Baseline, TextPaint);
                    canvas.restore();
                } else {
                    canvas.drawText(Label, X, Baseline, TextPaint);
                }
            }
        }
        if (TheXAxis.isDrawAxisLineEnabled()) {
            GridPaint.setColor(Color.GRAY);
            if (Pos != XAxis.XAxisPosition.TOP && Pos != XAxis.XAxisPosition.TOP_INSIDE)
                canvas.drawLine(Content.left, Content.bottom, Content.right, Content.bottom, GridPaint);
            if (Pos == XAxis.XAxisPosition.TOP || Pos == XAxis.XAxisPosition.TOP_INSIDE || Pos == XAxis.XAxisPosition.BOTH_SIDED)
                canvas.drawLine(Content.left, Content.top, Content.right, Content.top, GridPaint);
        }
    }

    private void DrawSet(Canvas canvas, ILineDataSet set, float xCut) {
        int Count = set.getEntryCount();
        if (Count == 0)
            return;
        YAxis.AxisDependency Dep = set.getAxisDependency();
        LinePaint.setStyle(Paint.Style.STROKE);
        LinePaint.setStrokeJoin(Paint.Join.ROUND);
        LinePaint.setStrokeCap(Paint.Cap.ROUND);
        LinePaint.setStrokeWidth(Dp(set.getLineWidth()));
        LinePaint.setColor(set.getColor());
        LinePath.reset();
        boolean Started = false;
        for (int i = 0; i < Count; i++) {
            Entry E = set.getEntryForIndex(i);
            if (E.getX() > xCut)
                break;
            float X = Px(E.getX()), Y = Py(E.getY(), Dep);
            if (!Started) {
                LinePath.moveTo(X, Y);
                Started = true;
            } else {
                LinePath.lineTo(X, Y);
            }
        }
        canvas.drawPath(LinePath, LinePaint);

        if (set.isDrawCirclesEnabled()) {
            LinePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < Count; i++) {
                Entry E = set.getEntryForIndex(i);
                if (E.getX() > xCut)
                    break;
                float X = Px(E.getX()), Y = Py(E.getY(), Dep);
                if (X < Content.left - Dp(4) || X > Content.right + Dp(4))
                    continue;
                LinePaint.setColor(set.getColor());
                canvas.drawCircle(X, Y, Dp(4), LinePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    LinePaint.setColor(Color.WHITE);
                    canvas.drawCircle(X, Y, Dp(2), LinePaint);
                }
            }
        }
    }

    /** Writes each visible point's value above it, when no more than MAX_VALUES_DRAWN are visible. */
    private void DrawValues(Canvas canvas, float xCut) {
        float VisHigh = VisLow + VisWidth;
        int Visible = 0;
        for (ILineDataSet Set : Data.getDataSets())
            for (int i = 0; i < Set.getEntryCount(); i++) {
                float X = Set.getEntryForIndex(i).getX();
                if (X >= VisLow && X <= VisHigh)
                    Visible++;
            }
        if (Visible == 0 || Visible > MAX_VALUES_DRAWN)
            return;
        SetText(9f, Color.DKGRAY);
        TextPaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet Set : Data.getDataSets())
            for (int i = 0; i < Set.getEntryCount(); i++) {
                Entry E = Set.getEntryForIndex(i);
                if (E.getX() < VisLow || E.getX() > VisHigh || E.getX() > xCut)
                    continue;
                canvas.drawText(ValueFormat.format(E.getY()), Px(E.getX()), Py(E.getY(), Set.getAxisDependency()) - Dp(5), TextPaint);
            }
    }

    private void DrawHighlight(Canvas canvas) {
        if (Highlighted == null)
            return;
        ILineDataSet Set = Data.getDataSetByIndex(Highlighted.getDataSetIndex());
        if (Set == null || !Set.isHighlightEnabled())
            return;
        Entry E = FindEntry(Set, Highlighted.getX(), Highlighted.getY());
        if (E == null)
            return;
        float X = Px(E.getX()), Y = Py(E.getY(), Set.getAxisDependency());
        if (X < Content.left - 1 || X > Content.right + 1)
            return;
        LinePaint.setStyle(Paint.Style.STROKE);
        LinePaint.setStrokeWidth(Dp(0.5f));
        LinePaint.setColor(Set.getHighLightColor());
        canvas.drawLine(X, Content.top, X, Content.bottom, LinePaint);
        if (Y >= Content.top && Y <= Content.bottom)
            canvas.drawLine(Content.left, Y, Content.right, Y, LinePaint);
        if (DrawMarkers && Marker != null) {
            Marker.refreshContent(E, Highlighted);
            Marker.draw(canvas, X, Y);
        }
    }

    private void DrawLegend(Canvas canvas) {
        if (!TheLegend.isEnabled() || Data.getDataSetCount() == 0)
            return;
        SetText(TheLegend.getTextSize(), TheLegend.getTextColor());
        TextPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics FM = TextPaint.getFontMetrics();
        float Baseline = getHeight() - getPaddingBottom() - Dp(ExtraBottomOffset) - Dp(5) - FM.descent;
        float X = getPaddingLeft() + Dp(5);
        float Box = Dp(8);
        LinePaint.setStyle(Paint.Style.FILL);
        for (ILineDataSet Set : Data.getDataSets()) {
            LinePaint.setColor(Set.getColor());
            float Mid = Baseline + (FM.ascent + FM.descent) / 2f;
            canvas.drawRect(X, Mid - Box / 2f, X + Box, Mid + Box / 2f, LinePaint);
            X += Box + Dp(4);
            String Label = Set.getLabel() != null ? Set.getLabel() : "";
            canvas.drawText(Label, X, Baseline, TextPaint);
            X += TextPaint.measureText(Label) + Dp(10);
        }
    }

    private void DrawDescription(Canvas canvas) {
        Description D = TheDescription;
        if (D == null || !D.isEnabled() || D.getText() == null || D.getText().length() == 0)
            return;
        SetText(D.getTextSize(), D.getTextColor());
        TextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(D.getText(), getWidth() - getPaddingRight() - Dp(10), getHeight() - getPaddingBottom() - Dp(10), TextPaint);
    }

    /** The entry at exactly (x, y), else the one nearest to x. */
    private Entry FindEntry(ILineDataSet set, float x, float y) {
        Entry Best = null;
        float BestDist = Float.MAX_VALUE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry E = set.getEntryForIndex(i);
            if (E.getX() == x && E.getY() == y)
                return E;
            float Dist = Math.abs(E.getX() - x);
            if (Dist < BestDist) {
                BestDist = Dist;
                Best = E;
            }
        }
        return Best;
    }

    /* Touch --------------------------------------------------------------------------------- */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!TouchEnabled || Data == null)
            return false;
        CalcBounds();
        CalcContent(AxisLeft.computeLabelValues(YLo[0], YHi[0]), AxisRight.computeLabelValues(YLo[1], YHi[1]),
                TheXAxis.computeLabelValues(VisLow, VisLow + VisWidth));
        CurrentEvent = event;
        int Action = event.getActionMasked();
        if (Action == MotionEvent.ACTION_DOWN) {
            StopAnimations();
            LastGesture = ChartGesture.NONE;
            if (GestureListener != null)
                GestureListener.onChartGestureStart(event, LastGesture);
        }
        if (ScaleXEnabled)
            ScaleDetector.onTouchEvent(event);
        Gestures.onTouchEvent(event);
        if (Action == MotionEvent.ACTION_UP || Action == MotionEvent.ACTION_CANCEL) {
            Scaling = false;
            DisallowParentIntercept(false);
            if (GestureListener != null)
                GestureListener.onChartGestureEnd(event, LastGesture);
            invalidate();
        }
        CurrentEvent = null;
        return true;
    }

    private void DisallowParentIntercept(boolean disallow) {
        ViewParent Parent = getParent();
        if (Parent != null)
            Parent.requestDisallowInterceptTouchEvent(disallow);
    }

    private void StopAnimations() {
        if (CenterAnimator != null) {
            CenterAnimator.cancel();
            CenterAnimator = null;
        }
        FlingVelocity = 0f;
        removeCallbacks(FlingStep);
    }

    /** Moves the visible range by a finger movement of dx pixels (positive: finger moved left). */
    private void Pan(float dx) {
        if (Content.width() <= 0)
            return;
        ViewStart = ClampStart(ViewStart + dx / Content.width() / Zoom);
        invalidate();
    }

    /** Zooms x by factor, keeping the value under pixel focusX in place. */
    private void ZoomAt(float factor, float focusX) {
        float Range = XMax - XMin;
        float Share = Content.width() > 0 ? (focusX - Content.left) / Content.width() : 0.5f;
        Share = Math.max(0f, Math.min(1f, Share));
        float FocusValue = VisLow + Share * VisWidth;
        Zoom = Math.max(1f, Math.min(MAX_ZOOM, Zoom * factor));
        VisWidth = Range / Zoom;
        ViewStart = ClampStart((FocusValue - XMin - Share * VisWidth) / Range);
        VisLow = XMin + ViewStart * Range;
        invalidate();
    }

    /** Highlights the point nearest (x, y); toggle: touching the highlighted point clears it. */
    private void HighlightAt(float x, float y, boolean toggle) {
        Highlight H = HighlightByTouch(x, y);
        boolean Same = H != null && Highlighted != null && H.getDataSetIndex() == Highlighted.getDataSetIndex()
                && H.getX() == Highlighted.getX() && H.getY() == Highlighted.getY();
        if (H == null || (toggle && Same)) {
            if (Highlighted == null)
                return;
            Highlighted = null;
            invalidate();
            if (SelectedListener != null)
                SelectedListener.onNothingSelected();
            return;
        }
        if (Same)
            return;
        Highlighted = H;
        invalidate();
        if (SelectedListener != null) {
            ILineDataSet Set = Data.getDataSetByIndex(H.getDataSetIndex());
            SelectedListener.onValueSelected(FindEntry(Set, H.getX(), H.getY()), H);
        }
    }

    /** Per set the entry nearest in x to the touch, then of those the one nearest the touch. */
    private Highlight HighlightByTouch(float x, float y) {
        if (Data == null)
            return null;
        Highlight Best = null;
        float BestDist = Float.MAX_VALUE;
        for (int S = 0; S < Data.getDataSetCount(); S++) {
            ILineDataSet Set = Data.getDataSetByIndex(S);
            if (!Set.isHighlightEnabled() || Set.getEntryCount() == 0)
                continue;
            Entry Near = null;
            float NearDX = Float.MAX_VALUE, NearDY = Float.MAX_VALUE;
            for (int i = 0; i < Set.getEntryCount(); i++) {
                Entry E = Set.getEntryForIndex(i);
                float DX = Math.abs(Px(E.getX()) - x);
                float DY = Math.abs(Py(E.getY(), Set.getAxisDependency()) - y);
                if (DX < NearDX || (DX == NearDX && DY < NearDY)) {
                    NearDX = DX;
                    NearDY = DY;
                    Near = E;
                }
            }
            float Dist = (float) Math.hypot(NearDX, NearDY);
            if (Near != null && Dist < BestDist) {
                BestDist = Dist;
                Best = new Highlight(Near.getX(), Near.getY(), S);
            }
        }
        return Best;
    }

    private final Runnable FlingStep = new Runnable() {
        @Override
        public void run() {
            long Now = AnimationUtils.currentAnimationTimeMillis();
            float Dt = (Now - FlingTime) / 1000f;
            FlingTime = Now;
            // The coefficient is the speed kept per 1/60 s frame.
            FlingVelocity *= (float) Math.pow(DragDecelerationFrictionCoef, Dt * 60f);
            Pan(-FlingVelocity * Dt);
            if (Math.abs(FlingVelocity) > 30f && ViewStart > 0f && ViewStart < 1f - 1f / Zoom)
                postOnAnimation(this);
            else
                FlingVelocity = 0f;
        }
    };

    private class TapAndDragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LastGesture = ChartGesture.SINGLE_TAP;
            if (GestureListener != null)
                GestureListener.onChartSingleTapped(e);
            HighlightAt(e.getX(), e.getY(), true);
            performClick();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LastGesture = ChartGesture.DOUBLE_TAP;
            if (GestureListener != null)
                GestureListener.onChartDoubleTapped(e);
            if (DoubleTapToZoom && ScaleXEnabled) {
                // MPAndroidChart zooms by 1.4 on both axes when y scaling is on; this stub zooms
                // only x, and always reports a y scale of 1 to the gesture listener.
                ZoomAt(1.4f, e.getX());
                if (GestureListener != null)
                    GestureListener.onChartScale(e, 1.4f, 1f);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LastGesture = ChartGesture.LONG_PRESS;
            if (GestureListener != null)
                GestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Scaling)
                return true;
            if (DragEnabled && Zoom > 1f) {
                LastGesture = ChartGesture.DRAG;
                if (Math.abs(distanceX) > Math.abs(distanceY))
                    DisallowParentIntercept(true);
                Pan(distanceX);
                if (GestureListener != null)
                    GestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            } else if (HighlightPerDrag) {
                LastGesture = ChartGesture.DRAG;
                HighlightAt(e2.getX(), e2.getY(), false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LastGesture = ChartGesture.FLING;
            if (GestureListener != null)
                GestureListener.onChartFling(e1, e2, velocityX, velocityY);
            if (DragEnabled && Zoom > 1f && DragDecelerationFrictionCoef > 0f && !Scaling) {
                FlingVelocity = velocityX;
                FlingTime = AnimationUtils.currentAnimationTimeMillis();
                removeCallbacks(FlingStep);
                postOnAnimation(FlingStep);
            }
            return true;
        }
    }

    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Scaling = true;
            DisallowParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float Factor;
            if (PinchZoom) {
                Factor = detector.getScaleFactor();
                LastGesture = ChartGesture.PINCH_ZOOM;
            } else {
                Factor = detector.getPreviousSpanX() > 0 ? detector.getCurrentSpanX() / detector.getPreviousSpanX() : 1f;
                LastGesture = ChartGesture.X_ZOOM;
            }
            if (Factor <= 0f || Float.isNaN(Factor) || Float.isInfinite(Factor))
                return true;
            ZoomAt(Factor, detector.getFocusX());
            if (GestureListener != null && CurrentEvent != null)
                GestureListener.onChartScale(CurrentEvent, Factor, 1f);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Scaling = false;
        }
    }
}
