/*
 * Edits a working bitmap from touches and keeps an unchanged copy of the source. Brush strokes
 * either clear pixels or paint the source back, a release in auto mode clears a colour region on a
 * worker thread, and a drawn lasso waits for setInside to cut it. Before each change a full copy
 * of the bitmap is kept, and undo and redo swap bitmaps between two stacks and the live one.
 * Touches and drawing are ignored until setImageBitmap has supplied a picture.
 */
package app.sticker.core.editor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.draridex.stickersforwhatsapp.R;

import java.util.ArrayList;

/**
 * The background eraser. Modes (setMode): 0 no editing, 1 erase, 2 auto, 3 lasso, 4 restore.
 * Touches act on a point offset px above the finger; each finished action is one undo step.
 */
public class StickerEditView extends View {
    public static final int MODE_NONE = 0, MODE_ERASE = 1, MODE_AUTO = 2, MODE_LASSO = 3, MODE_RESTORE = 4;

    public interface UndoRedoListener {
        void onUndoChanged(boolean isEnabled, int undoCount);

        void onRedoChanged(boolean isEnabled, int redoCount);
    }

    public interface ActionListener {
        void onContainerEvent(int visibility);

        void onOffsetEvent(int event);
    }

    public ProgressDialog progressDialog;

    private Bitmap original;
    private Bitmap bitmap;
    /**
     * Each entry is a full copy of the image before one action, made mutable because a popped
     * entry becomes the live bitmap.
     */
    private final ArrayList<Bitmap> undoSteps = new ArrayList<>();
    private final ArrayList<Bitmap> redoSteps = new ArrayList<>();
    /**
     * radius is the brush radius in screen pixels and threshold the per-channel colour distance
     * used by auto mode.
     */
    private int mode, offset, radius = 20, threshold = 30;
    private float scale = 1f;
    private boolean editable = true;
    private UndoRedoListener undoRedoListener;
    private ActionListener actionListener;

    private final Paint erasePaint = strokePaint();
    private final Paint restorePaint = strokePaint();
    private final Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Copy taken at the start of a brush stroke and pushed as a single undo step on release; null
     * between strokes.
     */
    private Bitmap strokeStart;
    private Path lasso;
    private boolean touching;
    /**
     * Last touch point in view coordinates: the start of the next stroke segment and the centre of
     * the guide circle.
     */
    private float pointX, pointY;
    private boolean lastWasAuto;
    private int autoX, autoY;

    public StickerEditView(Context context) {
        super(context);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // SRC combined with the source shader set in setImageBitmap paints the original pixels
        // back under the brush.
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.RED);
        guidePaint.setStrokeWidth(2);
    }

    private static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public void setImageBitmap(Bitmap source) {
        // The immutable copy is never drawn into and only feeds the restore brush; the working
        // copy must be mutable for Canvas drawing.
        original = source.copy(Bitmap.Config.ARGB_8888, false);
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        restorePaint.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        undoSteps.clear();
        redoSteps.clear();
        requestLayout();
        invalidate();
    }

    public Bitmap getFinalBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
        lasso = null;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** The zoom of the editor area, so that strokes keep their size on screen. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (lasso != null) {
            canvas.drawPath(lasso, guidePaint);
        }
        if (touching && (mode == MODE_ERASE || mode == MODE_RESTORE)) {
            // Dividing by the zoom keeps the circle's size on screen: radius 20 at scale 2 gives a
            // 10-unit circle that shows 20 pixels in radius.
            canvas.drawCircle(pointX, pointY, radius / scale, guidePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so a touch in these states does nothing
        // here.
        if (!editable || bitmap == null || mode == MODE_NONE) {
            return false;
        }
        float x = event.getX();
        // Moves the working point offset screen pixels above the finger; dividing by scale
        // converts to view units, so offset 100 at scale 2 is 50 units.
        float y = event.getY() - offset / scale;
        boolean brush = mode == MODE_ERASE || mode == MODE_RESTORE;
        Paint paint = mode == MODE_ERASE ? erasePaint : restorePaint;
        paint.setStrokeWidth(2 * radius / scale);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            if (actionListener != null) {
                actionListener.onContainerEvent(0);
            }
            if (brush) {
                // The snapshot comes before the first dab, so the whole stroke from down to up
                // undoes in one step; with round caps that dab is a disc.
                strokeStart = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(bitmap).drawPoint(x, y, paint);
            } else if (mode == MODE_LASSO) {
                lasso = new Path();
                lasso.moveTo(x, y);
            }
        } else if (brush && strokeStart != null) {
            // Runs on MOVE and also on UP, joining the previous point to this one; on UP this last
            // segment is drawn before the stroke is pushed.
            new Canvas(bitmap).drawLine(pointX, pointY, x, y, paint);
        } else if (mode == MODE_LASSO && lasso != null) {
            lasso.lineTo(x, y);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (actionListener != null) {
                actionListener.onContainerEvent(1);
            }
            if (brush && strokeStart != null) {
                pushUndo(strokeStart);
                strokeStart = null;
            } else if (mode == MODE_LASSO && lasso != null) {
                lasso.close();
            } else if (mode == MODE_AUTO) {
                // Auto mode acts only on release, at the release point, with a copy of the current
                // state as its undo snapshot.
                autoErase(bitmap.copy(Bitmap.Config.ARGB_8888, true), (int) x, (int) y);
            }
        }
        pointX = x;
        pointY = y;
        invalidate();
        return true;
    }

    /** Redoes the last auto step, if it was the last action, with the current threshold. */
    public void applyThreshold() {
        // The top snapshot is the state before the auto step; removing it and running again from
        // it replaces that step rather than stacking another.
        if (lastWasAuto && !undoSteps.isEmpty()) {
            autoErase(undoSteps.remove(undoSteps.size() - 1), autoX, autoY);
        }
    }

    /** Clears, from the state before, the connected pixels within threshold of the colour at (x, y). */
    private void autoErase(final Bitmap before, final int x, final int y) {
        final int width = before.getWidth();
        final int height = before.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        final int[] pixels = new int[width * height];
        before.getPixels(pixels, 0, width, 0, 0, width, height);
        // The threshold is captured here, so a change during the run applies only to the next one.
        final int limit = threshold;
        final Handler handler = new Handler(Looper.getMainLooper());
        progressDialog = new ProgressDialog(getContext(), R.style.Dailog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The fill runs off the main thread; the bitmap, the stacks and the view change only in
        // the block posted to the main looper. The non-cancelable dialog stays up until that block
        // dismisses it.
        new Thread(() -> {
            floodClear(pixels, width, height, x, y, limit);
            handler.post(() -> {
                // Overwrites every pixel, so the result is the snapshot minus this region whatever
                // the bitmap held; applyThreshold relies on this to replace an earlier result.
                // lastWasAuto is set after pushUndo, which resets it.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                pushUndo(before);
                lastWasAuto = true;
                autoX = x;
                autoY = y;
                progressDialog.dismiss();
                invalidate();
            });
        }).start();
    }

    private static void floodClear(int[] pixels, int width, int height, int x, int y, int threshold) {
        int seed = pixels[y * width + x];
        if (seed >>> 24 == 0) {
            return;
        }
        // Breadth-first fill over four neighbours. A pixel is zeroed when it is queued, and zero
        // pixels are never queued, so each index enters at most once and the queue cannot
        // overflow.
        int[] queue = new int[pixels.length];
        int head = 0, tail = 0;
        queue[tail++] = y * width + x;
        pixels[y * width + x] = 0;
        while (head < tail) {
            int p = queue[head++];
            int px = p % width, py = p / width;
            // -1 marks a neighbour beyond the image edge, so the fill never wraps from one row to
            // the next.
            int[] neighbours = {px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1,
                    py > 0 ? p - width : -1, py < height - 1 ? p + width : -1};
            for (int q : neighbours) {
                // Candidates are compared with the seed colour, not with their neighbour, so the
                // region cannot creep along a gradient.
                if (q >= 0 && pixels[q] != 0 && near(pixels[q], seed, threshold)) {
                    pixels[q] = 0;
                    queue[tail++] = q;
                }
            }
        }
    }

    private static boolean near(int a, int b, int threshold) {
        // Checks the four 8-bit channels of the packed ARGB int (blue, green, red, alpha), and
        // each must lie within threshold. With threshold 30, 0xFFFF0000 and 0xFFE61010 differ by
        // 0, 25, 16 and 16 in alpha, red, green and blue, so they count as near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >>> shift) & 0xFF) - ((b >>> shift) & 0xFF)) > threshold) {
                return false;
            }
        }
        return true;
    }

    /** Cuts along the drawn lasso: what lies inside it, or what lies outside. */
    public void setInside(boolean inside) {
        if (lasso == null || bitmap == null) {
            return;
        }
        Bitmap before = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        lasso.close();
        // cutPaint fills with CLEAR, so WINDING clears the enclosed area and INVERSE_WINDING
        // everything outside it.
        lasso.setFillType(inside ? Path.FillType.WINDING : Path.FillType.INVERSE_WINDING);
        new Canvas(bitmap).drawPath(lasso, cutPaint);
        lasso = null;
        pushUndo(before);
        if (actionListener != null) {
            actionListener.onOffsetEvent(5);
        }
        invalidate();
    }

    private void pushUndo(Bitmap before) {
        undoSteps.add(before);
        redoSteps.clear();
        lastWasAuto = false;
        notifyUndoRedo();
    }

    public void undo() {
        step(undoSteps, redoSteps);
    }

    public void redo() {
        step(redoSteps, undoSteps);
    }

    private void step(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty()) {
            return;
        }
        // The live bitmap and the snapshot trade places without copying; lastWasAuto is reset so
        // applyThreshold will not rewrite a step after undo or redo.
        to.add(bitmap);
        bitmap = from.remove(from.size() - 1);
        lastWasAuto = false;
        notifyUndoRedo();
        invalidate();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoChanged(!undoSteps.isEmpty(), undoSteps.size());
            undoRedoListener.onRedoChanged(!redoSteps.isEmpty(), redoSteps.size());
        }
    }
}
