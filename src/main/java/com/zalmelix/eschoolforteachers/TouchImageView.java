/*
 * A single matrix holds both zoom and pan. The scale detector multiplies it around the pinch's
 * centre, and one-finger moves add the shift since the last event. fScale tracks the total zoom so
 * each pinch step can be clamped. fLastX and fLastY are updated on every event, so a drag's first
 * move is measured from where the touch went down.
 */
package com.zalmelix.eschoolforteachers;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms with a pinch (1x to 5x) and moves with a drag.
 */
public class TouchImageView extends AppCompatImageView {

    public Matrix matrix = new Matrix();
    public float fScale = 1f;
    public float fLastX, fLastY;
    public ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total zoom to between 1 and 5, then applies only the step that is
                // left: with fScale 4 and a gesture factor of 1.5, the target 6 is cut to 5, so
                // the factor is 1.25.
                float factor = Math.max(1f, Math.min(5f, fScale * detector.getScaleFactor())) / fScale;
                fScale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The picture starts fitted into the view; the first touch takes over that placement.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        // Pans only with one finger and no pinch under way, so a pinch does not also drag the
        // picture.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - fLastX, event.getY() - fLastY);
            setImageMatrix(matrix);
        }
        fLastX = event.getX();
        fLastY = event.getY();
        // Every touch is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
