/*
 * Shows a bitmap scaled to the view's height and centred horizontally, and reports touches in the
 * bitmap's own pixel coordinates. setBitmap stores a frame and requests a redraw. onDraw rescales
 * the frame through resize, which records imageScale, and then stores the left padding.
 * onTouchEvent reads imageScale and paddingLeft to map view coordinates back onto the frame before
 * calling the ClickListener.
 */
package com.jalrinia.vnc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DeviceScreenView extends View {

	public final static String TAG = "DeviceScreenView";

	private Canvas canvas;
	private Bitmap bitmap;
	private Bitmap resizeBitmap;
	private Paint paint;
	private int imageWidth;
	private int imageHeight;
	private float imageScale = 0;
	private int paddingLeft = 0;

	private ClickListener clickListener;

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public DeviceScreenView(Context context) {
		super(context);
		init();
	}

	public DeviceScreenView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public DeviceScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This local bitmap shadows the field, so the frame set by setBitmap stays untouched.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		Log.d(TAG, String.format("[onSizeChanged] width: %d, height: %d", w, h));
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		Log.d(TAG, String.format("[setBitmap] bitmap is null: %b, value: %b", (bitmap == null), (this.bitmap == null)));

		imageWidth = (bitmap == null) ? 0 : bitmap.getWidth();
		imageHeight = (bitmap == null) ? 0 : bitmap.getHeight();

		// postInvalidate may be called off the UI thread, so frames can be set from any thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Log.d(TAG, String.format("[onDraw] start canvas: %b, width: %d, height: %d", (canvas == null), getWidth(), getHeight()));
		if (this.bitmap == null || canvas == null) {
			Log.d(TAG, String.format("[onDraw] canvas or bitmap is null: %b, canvas: %b", (this.bitmap == null), (canvas == null)));
			return;
		}

		resizeBitmap = resize(this.bitmap, getHeight());
		if (resizeBitmap == null) {
			return;
		}
		Log.d(TAG, String.format("[onDraw] resize bitmap width: %d, height: %d", resizeBitmap.getWidth(), resizeBitmap.getHeight()));

		int bitmapWidth = resizeBitmap.getWidth();
		int viewPortWidth = getWidth();
		// With a 1280x720 frame in a 1080x540 view, the scale is 0.75, the scaled width is 960 and
		// the padding is (1080 - 960) / 2 = 60; a frame wider than the view gets no padding.
		int paddingLeft = (bitmapWidth < viewPortWidth) ? ((viewPortWidth - bitmapWidth) / 2) : 0;
		this.paddingLeft = paddingLeft;
		canvas.drawBitmap(resizeBitmap, paddingLeft, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();

				// Touches left of the image are dropped, as is any touch before the first draw
				// sets imageScale; in the example above, x 540 and y 270 map to (540 - 60) / 0.75
				// = 640 and 270 / 0.75 = 360.
				if (x >= paddingLeft && imageScale > 0) {
					int positionX = Math.round((x - paddingLeft) / imageScale);
					int positionY = Math.round(y / imageScale);

					Log.d(getClass().getName(), String.format("[onTouchEvent] x: %f, y: %f, pos x: %d, pos y: %d, padding left: %d, scale: %f",
									x, y, positionX, positionY, paddingLeft, imageScale));

					if (clickListener != null) {
						clickListener.onClick(event.getAction(),positionX, positionY);
					}
				}

				if (MotionEvent.ACTION_UP == event.getAction()) {
					// Calling performClick on release lets accessibility services see the touch as
					// a click.
					performClick();
				}
			}
			break;
		}
		// Returning true for every event keeps the rest of the gesture's events coming to this
		// view.
		return true;
	}

	/**
	 * Scales to the given height while keeping the aspect ratio, and as a side effect stores
	 * imageScale, which onTouchEvent divides by; a null bitmap returns null and leaves imageScale
	 * unchanged.
	 */
	public Bitmap resize(Bitmap bitmap, int viewportHeight) {
		if (bitmap == null) {
			Log.d(TAG, "[resize] resize bitmap is null");
			return null;
		}

		//bitmap height: bitmap source, viewport height
		//bitmap width: scale
		imageScale = (float) viewportHeight / (float) bitmap.getHeight();
		float calculatedBitmapWidth = Math.round(bitmap.getWidth() * imageScale);
		Log.d(TAG, String.format("[resize] height: %d, bitmap height: %d, scale: %f, scaled width: %f", viewportHeight, bitmap.getHeight(), imageScale, calculatedBitmapWidth));
		return Bitmap.createScaledBitmap(bitmap, (int) calculatedBitmapWidth, viewportHeight, true);
	}

	public interface ClickListener {
		/**
		 * Receives the MotionEvent action and the touch position in unscaled frame pixels.
		 */
		void onClick(int action, int x, int y);
	}
}
