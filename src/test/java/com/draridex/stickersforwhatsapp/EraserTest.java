/*
 * Exercises StickerEditView both on its own over plain bitmaps and inside the Custom activity. The
 * editor helper hosts a view in a blank Activity and wires its listeners into the test's fields.
 * stroke and fingers build the touch input, and alpha reads the view's final bitmap so each test
 * can check which pixels were cleared. Native graphics mode is set so canvas drawing and getPixel
 * are carried out by real graphics code.
 */
package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draridex.stickersforwhatsapp.Activity.Custom;

import app.sticker.core.editor.StickerEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserTest {
    /**
     * Written by the listeners that editor installs: the latest undo and redo counts and the last
     * offset event, read by the assertions after each action.
     */
    private int undoCount, redoCount, offsetEvent;

    /**
     * Each call builds a fresh blank Activity only to give the view a context; the listeners
     * overwrite the shared fields of this test instance.
     */
    private StickerEditView editor(Bitmap image, int mode) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StickerEditView view = new StickerEditView(activity);
        view.setImageBitmap(image);
        view.setMode(mode);
        view.setUndoRedoListener(new StickerEditView.UndoRedoListener() {
            @Override
            public void onUndoChanged(boolean isEnabled, int count) {
                undoCount = count;
            }

            @Override
            public void onRedoChanged(boolean isEnabled, int count) {
                redoCount = count;
            }
        });
        view.setActionListener(new StickerEditView.ActionListener() {
            @Override
            public void onContainerEvent(int visibility) {
            }

            @Override
            public void onOffsetEvent(int event) {
                offsetEvent = event;
            }
        });
        return view;
    }

    private static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** One finger through the points: down at the first, up at the last. */
    private static boolean stroke(View view, float... xy) {
        boolean handled = true;
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0);
            // With &=, a refused event makes the result false, yet every later event is still
            // sent.
            handled &= view.onTouchEvent(event);
            event.recycle();
        }
        return handled;
    }

    /** Fingers down at once at the points, as the screen reports them to the window. */
    private static MotionEvent fingers(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int alpha(StickerEditView view, int x, int y) {
        return Color.alpha(view.getFinalBitmap().getPixel(x, y));
    }

    private static void waitForAuto(StickerEditView view) {
        // The dialog is null until the first auto pass starts, so the wait needs it both created
        // and hidden again.
        TestSupport.waitUntil(() -> view.progressDialog != null && !view.progressDialog.isShowing());
    }

    @Test
    public void autoClearsTheBackgroundAndKeepsTheSubject() {
        // White, with a 0xEEEEEE band from x 60 to 100 and a red disc of radius 15 at (40, 50).
        Bitmap image = plain(Color.WHITE);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(0xFFEEEEEE);
        canvas.drawRect(60, 0, 100, 100, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(40, 50, 15, paint);
        StickerEditView view = editor(image, StickerEditView.MODE_AUTO);
        view.setThreshold(10);

        // A tap on the white corner: at threshold 10 the white at (55, 95), away from the tap,
        // goes too, while the band and the disc stay.
        stroke(view, 5, 5, 5, 5);
        waitForAuto(view);
        assertEquals(0, alpha(view, 5, 5));
        assertEquals(0, alpha(view, 55, 95));
        assertEquals(255, alpha(view, 95, 5));
        assertEquals(Color.RED, view.getFinalBitmap().getPixel(40, 50));

        // 0xEE is 17 below white in each channel, and the test expects the band kept at threshold
        // 10 and cleared at 30. The disc must stay, and the reapplication must still leave a
        // single undo step.
        view.setThreshold(30);
        view.applyThreshold();
        waitForAuto(view);
        assertEquals(0, alpha(view, 95, 5));
        assertEquals(Color.RED, view.getFinalBitmap().getPixel(40, 50));
        assertEquals(1, undoCount);
    }

    @Test
    public void eraseAndRestoreActAboveTheFinger() {
        StickerEditView view = editor(plain(Color.RED), StickerEditView.MODE_ERASE);
        // With radius 5 and offset 20, a finger along y = 60 erases around y = 40, so y = 30 (ten
        // pixels up) and the finger's own line keep full alpha.
        view.setRadius(5);
        view.setOffset(20);

        stroke(view, 20, 60, 50, 60, 80, 60);
        assertEquals(0, alpha(view, 50, 40));
        assertEquals(255, alpha(view, 50, 30));
        assertEquals(255, alpha(view, 50, 60));

        view.setMode(StickerEditView.MODE_RESTORE);
        // Restore along the same line brings the red back; erase and restore make two undo steps.
        stroke(view, 20, 60, 80, 60);
        assertEquals(Color.RED, view.getFinalBitmap().getPixel(50, 40));
        assertEquals(2, undoCount);

        // Once not editable, the stroke is refused and the restored pixel stays opaque.
        view.setEditable(false);
        view.setMode(StickerEditView.MODE_ERASE);
        assertFalse(stroke(view, 20, 60, 80, 60));
        assertEquals(255, alpha(view, 50, 40));
    }

    @Test
    public void lassoCutsInsideOrOutsideAndUndoRedoStepThroughIt() {
        StickerEditView view = editor(plain(Color.RED), StickerEditView.MODE_LASSO);
        // A closed square: the last point repeats the first.
        float[] square = {20, 20, 80, 20, 80, 80, 20, 80, 20, 20};

        stroke(view, square);
        // setInside(true) clears inside the loop, so the centre goes and the corner (5, 5) stays;
        // the listener is expected to have reported offset event 5.
        view.setInside(true);
        assertEquals(5, offsetEvent);
        assertEquals(0, alpha(view, 50, 50));
        assertEquals(255, alpha(view, 5, 5));

        // Undo and redo move the one lasso step between the stacks: counts 0 and 1 after undo, 1
        // and 0 after redo.
        view.undo();
        assertEquals(255, alpha(view, 50, 50));
        assertEquals(0, undoCount);
        assertEquals(1, redoCount);
        view.redo();
        assertEquals(0, alpha(view, 50, 50));
        assertEquals(1, undoCount);
        assertEquals(0, redoCount);

        // A new lasso after an undo leaves no redo step; setInside(false) keeps the square and
        // clears outside it.
        view.undo();
        stroke(view, square);
        view.setInside(false);
        assertEquals(255, alpha(view, 50, 50));
        assertEquals(0, alpha(view, 5, 5));
        assertEquals(0, redoCount);
    }

    @Test
    public void eraserSaveLeavesThePictureWithATransparentBackground() throws Exception {
        TestSupport.grantStorage();
        // A 200 by 200 picture: a red disc of radius 50 in its middle on white.
        Custom custom = CustomTest.openWithPicture(TestSupport.picture(200, Color.RED));
        custom.findViewById(R.id.backgroundErase).performClick();
        RelativeLayout area = custom.findViewById(R.id.main_rel);
        // Once the area holds two children, the second is taken as the editor.
        TestSupport.waitUntil(() -> area.getChildCount() == 2);
        StickerEditView view = (StickerEditView) area.getChildAt(1);

        // Auto is chosen on opening; the tap acts on the point the offset above the finger
        stroke(view, 50, 50 + view.getOffset(), 50, 50 + view.getOffset());
        // The tap started an auto pass, which must end before saving.
        waitForAuto(view);
        custom.findViewById(R.id.save_image_btn).performClick();

        // Saving closes the eraser and puts the cut picture in the placeholder: the white corner
        // transparent, the disc's middle opaque red.
        assertEquals(View.GONE, custom.findViewById(R.id.eraserLayout).getVisibility());
        Bitmap picture = ((BitmapDrawable) ((ImageView) custom.findViewById(R.id.place_holder_imageview)).getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(picture.getPixel(5, 5)));
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertEquals(255, Color.alpha(middle));
        assertEquals(255, Color.red(middle));

        // the editor is left, so back leaves the maker
        custom.onBackPressed();
        assertTrue(custom.isFinishing());
    }

    @Test
    public void backgroundButtonGoesThroughTheBackdropsAndBackToTheChecker() throws Exception {
        TestSupport.grantStorage();
        Custom custom = CustomTest.openWithPicture(TestSupport.picture(200, Color.RED));
        custom.findViewById(R.id.backgroundErase).performClick();
        ImageView backdrop = custom.findViewById(R.id.tbg_img);
        // the checker is loaded a second after the eraser opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before any click the backdrop is the checker bitmap.
        assertTrue(backdrop.getDrawable() instanceof BitmapDrawable);

        View button = custom.findViewById(R.id.btn_bg);
        // Each click moves to the next backdrop (white, gray, black), and a fourth click returns
        // to the checker.
        for (int color : new int[] {Color.WHITE, Color.GRAY, Color.BLACK}) {
            button.performClick();
            assertEquals(color, ((ColorDrawable) backdrop.getDrawable()).getColor());
        }
        button.performClick();
        assertTrue(backdrop.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void zoomScalesTheAreaAsFarAsTheFingersSpread() throws Exception {
        TestSupport.grantStorage();
        Custom custom = CustomTest.openWithPicture(TestSupport.picture(200, Color.RED));
        custom.findViewById(R.id.backgroundErase).performClick();
        RelativeLayout area = custom.findViewById(R.id.main_rel);
        TestSupport.waitUntil(() -> area.getChildCount() == 2);
        // Zoom mode is turned on before the gesture so the two fingers scale main_rel.
        custom.findViewById(R.id.zoom_btn).performClick();

        ViewGroup parent = (ViewGroup) area.getParent();
        // Sent to the parent, as the window would send it, not to the editor itself.
        parent.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger goes down at pointer index 1, 100 pixels to the right, so the starting
        // spread is 100.
        parent.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100));
        // the fingers spread to twice their distance and stay there
        for (int i = 0; i < 3; i++) {
            // The second finger at x 300 makes the spread 200, twice the start, so the scale is 2.
            // It must stay 2 on every repeat, so the scale follows the spread from the gesture's
            // start rather than multiplying on each move.
            parent.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
            assertEquals(2f, area.getScaleX(), 0.01f);
        }
    }
}
