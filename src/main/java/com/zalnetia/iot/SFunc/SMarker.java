package com.zalnetia.iot.SFunc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zalnetia.iot.CBMain;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The trend chart's marker: a rounded box drawn above the highlighted point (below it when there is
 * no room) with the point's date-time and value. Entry x values are seconds after MinTime, as
 * STrend stores them, so the time shown is MinTime + x.
 */
public class SMarker implements IMarker {
    private CBMain Act;
    private LineChart mChart;
    private long MinTime = 0;
    private String TimeText = "";
    private String ValueText = "";
    private final Paint TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint BGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF BGRect = new RectF();
    private final SimpleDateFormat TimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private float Density = 1;

    public SMarker(CBMain ActIn, LineChart mChartin) {
        Act = ActIn;
        mChart = mChartin;
        float TextSize = 12;
        try {
            DisplayMetrics DM = mChart.getResources().getDisplayMetrics();
            Density = DM.density;
            TextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, DM);
        } catch (Exception e) {
        }
        TextPaint.setColor(Color.WHITE);
        TextPaint.setTextSize(TextSize);
        TextPaint.setTextAlign(Paint.Align.LEFT);
        BGPaint.setColor(Color.argb(200, 60, 60, 60));
        BGPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The epoch second that entry x 0 stands for
     */
    public void SetMinTime(long MinTimeIn) {
        MinTime = MinTimeIn;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        try {
            long Seconds = MinTime + Math.round(e.getX());
            TimeText = TimeFormat.format(new Date(Seconds * 1000L));
            ValueText = ValueToStr(e.getY());
        } catch (Exception ex) {
            TimeText = "";
            ValueText = "";
        }
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float Padding = Dp(6), Gap = Dp(8), Radius = Dp(4);
        Paint.FontMetrics FM = TextPaint.getFontMetrics();
        float LineHeight = FM.descent - FM.ascent;
        float BoxW = Math.max(TextPaint.measureText(TimeText), TextPaint.measureText(ValueText)) + Padding * 2;
        float BoxH = LineHeight * 2 + Padding * 2;
        float ChartW = mChart.getWidth(), ChartH = mChart.getHeight();

        float Left = posX - BoxW / 2;
        float Top = posY - Gap - BoxH;
        // No room above the point: the box goes below it
        if (Top < 0)
            Top = posY + Gap;
        // Kept inside the chart when the chart is big enough for the box
        if (ChartW > BoxW)
            Left = Math.max(0, Math.min(Left, ChartW - BoxW));
        if (ChartH > BoxH)
            Top = Math.max(0, Math.min(Top, ChartH - BoxH));

        BGRect.set(Left, Top, Left + BoxW, Top + BoxH);
        canvas.drawRoundRect(BGRect, Radius, Radius, BGPaint);
        canvas.drawText(TimeText, Left + Padding, Top + Padding - FM.ascent, TextPaint);
        canvas.drawText(ValueText, Left + Padding, Top + Padding + LineHeight - FM.ascent, TextPaint);
    }

    // Whole numbers without decimals, others rounded to 3 places with trailing zeros dropped:
    // 12.0 gives "12", 0.1 gives "0.1"
    private String ValueToStr(float Value) {
        if (Float.isNaN(Value) || Float.isInfinite(Value))
            return String.valueOf(Value);
        if (Value == (long) Value)
            return String.valueOf((long) Value);
        return new BigDecimal(Float.toString(Value)).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private float Dp(float dp) {
        return dp * Density;
    }
}
