/*
 * Stand-in for the iOS-style SwitchView library, which is not served by Maven Central: a view that a
 * tap toggles, drawn as a rounded track (green when on, grey when off) with a white thumb at the
 * right (on) or left (off). setChecked reports a change to the OnCheckedChangeListener.
 */
package vn.luongvo.widget.iosswitchview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an on/off switch that a tap toggles; attrs reaches only the View superclass, so unlike the
 * library, which reads its own XML attributes such as checked, this stub ignores them and always
 * starts unchecked with fixed colours.
 */
public class SwitchView extends View {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchView switchView, boolean isChecked);
    }

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFD6D6D6;
    private static final int COLOR_THUMB = 0xFFFFFFFF;
    private static final int COLOR_THUMB_EDGE = 0x33000000;

    private final Paint PaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF Track = new RectF();
    private boolean Checked = false;
    private OnCheckedChangeListener Listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isChecked() {
        return Checked;
    }

    public void setChecked(boolean checked) {
        if (Checked == checked)
            return;
        Checked = checked;
        invalidate();
        if (Listener != null)
            Listener.onCheckedChanged(this, Checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        Listener = listener;
    }

    @Override
    public boolean performClick() {
        if (isEnabled())
            setChecked(!Checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float Density = getResources().getDisplayMetrics().density;
        int W = resolveSize((int) (51 * Density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int H = resolveSize((int) (31 * Density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(W, H);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float L = getPaddingLeft(), T = getPaddingTop();
        float W = getWidth() - getPaddingLeft() - getPaddingRight();
        float H = getHeight() - getPaddingTop() - getPaddingBottom();
        if (W <= 0 || H <= 0)
            return;
        // The track keeps a 51:31 shape centred in the view.
        float TH = Math.min(H, W * 31f / 51f);
        float TW = TH * 51f / 31f;
        float TL = L + (W - TW) / 2f, TT = T + (H - TH) / 2f;
        Track.set(TL, TT, TL + TW, TT + TH);
        float Radius = TH / 2f;
        PaintFill.setStyle(Paint.Style.FILL);
        PaintFill.setColor(Checked ? COLOR_ON : COLOR_OFF);
        if (!isEnabled())
            PaintFill.setAlpha(128);
        canvas.drawRoundRect(Track, Radius, Radius, PaintFill);

        float Inset = TH * 0.07f;
        float ThumbR = Radius - Inset;
        float CX = Checked ? Track.right - Radius : Track.left + Radius;
        float CY = Track.centerY();
        PaintFill.setColor(COLOR_THUMB_EDGE);
        canvas.drawCircle(CX, CY + Inset / 3f, ThumbR, PaintFill);
        PaintFill.setColor(COLOR_THUMB);
        canvas.drawCircle(CX, CY, ThumbR, PaintFill);
    }
}
