/*
 * Replacement for the PhotoView library (not served by a registry here): own code written for this
 * app from its callers. See the README's stubs/ section.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * A small replacement of PhotoView's PhotoViewAttacher, written for this app because the library
 * is not served by a registry here. It shows the ImageView's drawable fitted into the view and
 * lets the user zoom it between the minimum and maximum scale (pinch, or double tap through the
 * medium and maximum scale and back) and drag it when zoomed; a single tap on the image is
 * reported to the OnPhotoTapListener as fractions of the drawable.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private float minimumScale = 1.0f;
	private float mediumScale = 1.75f;
	private float maximumScale = 3.0f;
	private OnPhotoTapListener photoTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float target = scale < mediumScale ? mediumScale : scale < maximumScale ? maximumScale : minimumScale;
				zoomMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				apply();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = Math.max(minimumScale, Math.min(maximumScale, scale * detector.getScaleFactor()));
				zoomMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		fit();
	}

	public void setMinimumScale(float scale) {
		minimumScale = scale;
	}

	public void setMediumScale(float scale) {
		mediumScale = scale;
	}

	public void setMaximumScale(float scale) {
		maximumScale = scale;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}

	/** The zoom over the fitted image (1 when not zoomed). */
	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			fit();
		}
	}

	/** Fits the drawable into the view, centred, and drops the zoom. */
	private void fit() {
		Drawable drawable = imageView.getDrawable();
		float width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		float height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		zoomMatrix.reset();
		if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	/** Keeps the zoomed image over the view (centred where it is smaller) and shows it. */
	private void apply() {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(zoomMatrix);
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
			float height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
			zoomMatrix.postTranslate(shift(rect.left, rect.right, width), shift(rect.top, rect.bottom, height));
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		imageView.setImageMatrix(drawMatrix);
	}

	/** How far to move an image edge pair [start, end] so that it covers, or is centred in, [0, size]. */
	private static float shift(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	/** Reports a tap at view coordinates when it falls on the drawable. */
	private void tap(float x, float y) {
		Drawable drawable = imageView.getDrawable();
		Matrix inverse = new Matrix();
		if (photoTapListener == null || drawable == null || !drawMatrix.invert(inverse)) {
			return;
		}
		float[] point = {x - imageView.getPaddingLeft(), y - imageView.getPaddingTop()};
		inverse.mapPoints(point);
		float fractionX = point[0] / drawable.getIntrinsicWidth();
		float fractionY = point[1] / drawable.getIntrinsicHeight();
		if (fractionX >= 0 && fractionX <= 1 && fractionY >= 0 && fractionY <= 1) {
			photoTapListener.onPhotoTap(imageView, fractionX, fractionY);
		}
	}
}
