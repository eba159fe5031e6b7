/*
 * Lets the user move the photo with one finger and pinch-zoom it with two by editing its image
 * matrix. When a gesture starts, it saves the matrix together with the touch point, or with the
 * finger distance and midpoint, and every move rebuilds the matrix from that snapshot. The first
 * touch after a new drawable switches from FIT_CENTER to MATRIX.
 */
package com.obrenex.frame.photocollageart.showimagezoomrouter;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo under the frame: one finger moves it and two fingers pinch-zoom it, through its
 * image matrix, starting from the photo as first shown (fitted to the view).
 */
public class PhotoCollageArtImageMapGestureView extends ImageView {
    /**
     * DRAG is set when the first finger goes down, ZOOM when a second one does, and NONE once any
     * finger lifts.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private final Matrix matrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float startDistance;
    private int mode = NONE;

    public PhotoCollageArtImageMapGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new photo is first shown fitted to the view; the first touch takes over from there.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This runs only on the first touch after a new drawable. At that point
                // getImageMatrix holds the fit from FIT_CENTER, and copying it before switching
                // stops the photo from jumping.
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setImageMatrix(matrix);
                    setScaleType(ScaleType.MATRIX);
                }
                startMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startMatrix.set(matrix);
                startDistance = distance(event);
                mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move starts again from the snapshot, so offset and scale are measured from
                // the gesture's start instead of adding up move by move. Example: fingers 50 apart
                // at the start and 100 apart now give scale 2 about the saved midpoint.
                matrix.set(startMatrix);
                if (mode == DRAG) {
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM && startDistance > 0) {
                    float scale = distance(event) / startDistance;
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
                setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
        }
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
