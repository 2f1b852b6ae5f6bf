package com.selleto.gtap.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted in the view until touched; then one finger pans it and two
 * fingers pinch-zoom it through a Matrix. The view does not listen to touches itself: the
 * activity's touch listener hands every event to doOnTouch.
 */
public class CntZoomableImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/** How many times the fitted size a pinch may zoom in. */
	private static final float MAX_ZOOM = 4f;
	/** Fingers closer than this, in pixels, are too close to measure a pinch from. */
	private static final float MIN_SPACING = 10f;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	/** Scale of the fitted image, the smallest a pinch can reach. */
	private float fitScale;

	public CntZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * A new image is shown fitted, whatever zoom the previous one had.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetImg();
	}

	/**
	 * Drops zoom and pan: the image is fitted and centred in the view again.
	 */
	public void resetImg() {
		mode = NONE;
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Whether a fling may move to another image: only while the image is not zoomed in, since a
	 * zoomed image uses the same moves to pan.
	 */
	public boolean doFling() {
		return getScaleType() != ScaleType.MATRIX || scaleOf(matrix) <= fitScale * 1.01f;
	}

	/**
	 * Pans and zooms the image, kept between the fitted size and MAX_ZOOM times it and over the
	 * view. Always returns true, so the events of the gesture keep coming.
	 */
	public boolean doOnTouch(MotionEvent event) {
		if (getDrawable() == null)
			return true;
		if (getScaleType() != ScaleType.MATRIX) {
			fit();
			setScaleType(ScaleType.MATRIX);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > MIN_SPACING) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > MIN_SPACING) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			keepInView();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		setImageMatrix(matrix);
		return true;
	}

	/**
	 * Sets matrix to the one FIT_CENTER draws with, computed here because ImageView updates its
	 * own only at the next layout.
	 */
	private void fit() {
		Drawable d = getDrawable();
		RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, contentWidth(), contentHeight());
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		fitScale = scaleOf(matrix);
	}

	private void keepInView() {
		float scale = scaleOf(matrix);
		if (scale < fitScale)
			matrix.postScale(fitScale / scale, fitScale / scale, mid.x, mid.y);
		else if (scale > fitScale * MAX_ZOOM)
			matrix.postScale(fitScale * MAX_ZOOM / scale, fitScale * MAX_ZOOM / scale, mid.x, mid.y);
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, contentWidth()), shift(r.top, r.bottom, contentHeight()));
	}

	/**
	 * How far to move the span from..to so that it is centred in 0..size when shorter, and leaves
	 * no gap at either end otherwise.
	 */
	private static float shift(float from, float to, float size) {
		if (to - from <= size)
			return (size - from - to) / 2;
		if (from > 0)
			return -from;
		if (to < size)
			return size - to;
		return 0;
	}

	private int contentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private static float scaleOf(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
