/*
 * Stand-in for the outside library's GestureImageView, which no registry serves: an ImageView whose
 * image zooms with a pinch and pans with a drag. Only what the app's layout and ScheduleFragment use.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinches scale the image matrix about the gesture focus and one-finger drags translate it, with
 * no zoom or pan limits; every touch event is consumed.
 */
public class GestureImageView extends ImageView {
	private Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			break;
		default:
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
