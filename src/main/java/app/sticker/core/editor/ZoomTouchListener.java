/*
 * Moves and scales the view it is attached to. One finger translates it by the change in raw
 * screen coordinates. A second finger switches to pinching, which scales the view by the current
 * finger spacing over the spacing when that finger went down. Pinching lasts until the next
 * first-finger down.
 */
package app.sticker.core.editor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Zoom mode of the eraser: two fingers pinch the editor area, one finger drags it.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private float lastX, lastY, startSpacing, startScale;
    private boolean pinching;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // getX is in the view's own scaled coordinates, and multiplying by scaleX gives
                // screen distance, so the ratio stays steady as the view grows.
                startSpacing = spacing(event) * view.getScaleX();
                startScale = view.getScaleX();
                pinching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() > 1 && startSpacing > 10f) {
                    float scale = startScale * spacing(event) * view.getScaleX() / startSpacing;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (!pinching) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
