/*
 * Lets the user pick an image, optionally cut away its background in an embedded editor, and save
 * the result as a 512x512 WebP sticker. The sticker goes into the first pack folder that does not
 * hold exactly 31 entries, and that pack's entry in .stickers/content.json is added or rewritten.
 * A picked image shown in the placeholder can be dragged, pinched and rotated. The erase button
 * copies it into sourceBitmap, and startEditing binds the editor views before a worker thread pads
 * and scales the bitmap behind a progress dialog; when that dialog closes, the StickerEditView is
 * built and the auto tool is selected. Clicks in onClick switch editor modes and selectTool swaps
 * the matching seek panels, and saving an edit crops the padding off and puts the merged result
 * back in the placeholder.
 */
package com.draridex.stickersforwhatsapp.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.VideoListener;
import com.draridex.stickersforwhatsapp.Classes.AdPolicy;
import com.draridex.stickersforwhatsapp.Classes.PackCatalog;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.SquareLayout;
import com.draridex.stickersforwhatsapp.R;

import app.sticker.ui.CustomStickersFragment;
import app.sticker.core.editor.BitmapUtils;
import app.sticker.core.editor.StickerEditView;
import app.sticker.core.editor.ZoomTouchListener;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Serves as the single OnClickListener for every button it registers and dispatches on view id in
 * onClick; imageLayout and eraserLayout are swapped to move between picking and editing.
 */
public class Custom  extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Undo and redo buttons start disabled and are re-enabled, with their counts shown in undoText
     * and redoText, through the editor's UndoRedoListener.
     */
    private ImageButton undoBtn;
    private ImageButton redoBtn;
    private TextView undoText, redoText;
    /**
     * Layout holding the offset seek bar; the lasso and cut-side buttons show it, and editor
     * offset event 5 hides it.
     */
    private RelativeLayout offsetSeekbarLay;
    /**
     * Five tool containers in the order auto, erase, restore, lasso, zoom; selectTool highlights
     * the one whose id matches and clears the rest. Must be allocated before findViews fills it.
     */
    private View [] toolViews;

    /**
     * imageLayout shows the picked image for saving and eraserLayout hosts the editor; the click
     * handlers and onBackPressed switch between them and keep inEraserMode in step.
     */
    RelativeLayout imageLayout,eraserLayout;
    ImageView placeHolderImage;
    Button addImageBtn , backgroundEraseBtn, saveBtn;
    /**
     * Image chosen in the picker, or the edited result after save_image_btn; saveSticker and the
     * erase button do nothing but show a toast while it is null.
     */
    Bitmap pickedBitmap;

    // Views
    private ImageButton autoBtn, eraseBtn, restoreBtn, lassoBtn, backBtn, saveImageBtn, bgBtn,zoomBtn;
    /**
     * The three offset bars, one per tool panel, share one listener, so moving any of them sets
     * the single editor offset.
     */
    private SeekBar offsetSeekbar, offsetSeekbar1, offsetSeekbar2, radiusSeekbar, thresholdSeekbar;
    private RelativeLayout relSeekContainer;
    private LinearLayout thresholdSeekLay, offsetSeekLay, lassoCutLay;
    private RelativeLayout insideCutLay, outsideCutLay;
    private ImageView overlayImage;
    private ImageView transparentBg;
    private TextView headerText;
    private TextView headerDescription;

    // State
    private Bitmap sourceBitmap;
    /**
     * Unpadded, mutable copy of the scaled source, taken before the transparent border is added;
     * the green overlay and the final merge on save both draw from it.
     */
    private Bitmap sourceCopy;
    /**
     * Size of the source before padding. Static, and read by buildEditorBitmap and the
     * save_image_btn handler to size and remove the border.
     */
    public static int bitmapWidth, bitmapHeight;
    /**
     * 0 means idle, 1 a one-finger drag, 2 a two-finger pinch and rotate; set by the down events
     * in onImageTouch and cleared on up.
     */
    private int touchMode = 0;
    /**
     * Position of the first touch in view coordinates, recorded on ACTION_DOWN.
     */
    private android.graphics.PointF dragStart = new android.graphics.PointF();
    /**
     * View position minus raw touch point at ACTION_DOWN; added back to each raw move point so the
     * view keeps its grab offset instead of jumping its corner to the finger.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * Set on up or outside so later move events are ignored until the next ACTION_DOWN.
     */
    private boolean dragFinished;

    /**
     * Written by the loader thread and read by DismissHandler after the dialog closes; true sends
     * the user back through failureCallback instead of opening the editor.
     */
    private boolean loadFailed;
    /**
     * Set in onCreate to onBackPressed, which in eraser mode returns to the image layout.
     */
    FailureCallback failureCallback;
    /**
     * Picks CompactActionListener over DefaultActionListener and skips the first resize in
     * ImageLoadTask; initEditor sets it to false.
     */
    private boolean compactMode;
    /**
     * Editor area: full display width, and display height less 120 dp, both computed in initEditor
     * before the loader thread reads them.
     */
    private int screenWidth, screenHeight;

    /**
     * Rewarded video ad, created only when permissions are granted; loaded in onResume and offered
     * on the save button every AdPolicy.limit saves.
     */
    StartAppAd startAppAd;

    private RelativeLayout mainRel;
    /**
     * Position in content.json's sticker_packs of the pack being saved to, or -1 when no entry has
     * its identifier yet.
     */
    int existingPackIndex=0;
    FirebaseAnalytics analytics;

    // interfaces
    public interface FailureCallback {
        /**
         * Called from DismissHandler when the import failed.
         */
        void onFailure();
    }

    //handle pinch zoom
    private android.graphics.PointF midPoint = new android.graphics.PointF();
    /**
     * Finger coordinates at the second finger's down event, stored as x0, x1, y0, y1; rotation is
     * applied only while this is non-null.
     */
    float[] pointerPositions = null;
    /**
     * startRotation is the finger angle in degrees at pointer down and initialDistance the finger
     * spacing then; move events compare against both.
     */
    float startRotation = 0.0f, currentRotation = 0.0f, initialDistance = 1.0f;
    /**
     * True while eraserLayout is shown; onBackPressed uses it to leave the editor instead of the
     * activity.
     */
    boolean inEraserMode=false;
    /**
     * Loads the tbg drawable, scaled to the editor area, into the background image. Runs a second
     * after initEditor, and again when the background toggle wraps round.
     */
    private class TransparentBgLoader implements Runnable {
        @Override
        public void run() {
            if (compactMode) {
                transparentBg.setImageBitmap(
                        BitmapUtils.loadResourceBitmap(Custom.this,
                                                       R.drawable.tbg,
                                                       screenWidth,
                                                       screenHeight
                        )
                );
            } else {
                transparentBg.setImageBitmap(
                        BitmapUtils.loadResourceBitmap(Custom.this,
                                R.drawable.tbg, screenWidth, screenHeight));
            }
        }
    }




    // Import image
    private void showImportDialog()
    {
        // Shows a non-cancelable progress dialog and decodes off the UI thread; closing the dialog
        // is the signal to build the editor. loadFailed is cleared so a failure from an earlier
        // import does not carry over.
        loadFailed = false;
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this, R.style.Dailog);
        progressDialog.setMessage(getResources().getString(R.string.importing_image));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The dismiss listener is attached after the thread starts; the thread sleeps for one
        // second before it calls dismiss.
        new Thread(new ImageLoadTask(progressDialog)).start();
        progressDialog.setOnDismissListener(new DismissHandler());
    }

    /**
     * Runs on a worker thread. It scales sourceBitmap to the editor area, keeps an unpadded copy
     * and its size, adds a transparent 42 dp border on every side and scales again. Any throwable
     * marks the load as failed.
     */
    private class ImageLoadTask implements Runnable {
        final android.app.ProgressDialog dialog;
        ImageLoadTask(android.app.ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
                try {
                    // Load bitmap in background
                    if (!compactMode)
                    {
                        Log.i("texting", sourceBitmap.getWidth() + " " + screenWidth + " Resizing Image " + (sourceBitmap.getWidth() > screenWidth
                                || sourceBitmap.getHeight() > screenHeight) + " " + sourceBitmap.getHeight() + " " + screenHeight);


                        // Scales when the image is larger than the editor area in either
                        // direction, or smaller in both. With a 1080x1800 area, 2000x1000 and
                        // 500x400 are scaled, but 1080x1000 is left as is because its width is not
                        // smaller.
                        if (sourceBitmap.getWidth() > screenWidth
                                || sourceBitmap.getHeight() > screenHeight 
                                || (  sourceBitmap.getWidth() < screenWidth
                                && sourceBitmap.getHeight() < screenHeight
                        )
                        )
                            sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, screenWidth, screenHeight);
                    }

                    // A null bitmap at this point is reported as a failed load rather than thrown.
                    if (sourceBitmap == null) {
                        loadFailed = true;
                    } else {
                        // The copy is taken before padding, so sourceCopy and
                        // bitmapWidth/bitmapHeight describe the same unpadded image.
                        sourceCopy = sourceBitmap.copy(sourceBitmap.getConfig(), true);

                        // The same 42 dp border is rebuilt around the overlay in buildEditorBitmap
                        // and cut off again in the save_image_btn handler, so all three must stay
                        // equal. For example, a 100 px border turns an 800x600 image into 1000x800
                        // before the second scale.
                        int padding = BitmapUtils.dpToPx(Custom.this, 42);
                        bitmapWidth  = sourceBitmap.getWidth();
                        bitmapHeight = sourceBitmap.getHeight();

                        Bitmap padded = Bitmap.createBitmap(
                                sourceBitmap.getWidth()  + padding * 2,
                                sourceBitmap.getHeight() + padding * 2,
                                sourceBitmap.getConfig());

                        android.graphics.Canvas cvs = new android.graphics.Canvas(padded);
                        cvs.drawColor(Color.TRANSPARENT);
                        cvs.drawBitmap(sourceBitmap, padding, padding, null);
                        // From here on sourceBitmap is the padded image handed to the editor.
                        sourceBitmap = padded;

                        // The padded image is checked with the same rule, since the border can
                        // push it past the editor area.
                        if (sourceBitmap.getWidth() > screenWidth
                                || sourceBitmap.getHeight() > screenHeight
                                || (  sourceBitmap.getWidth() < screenWidth
                                && sourceBitmap.getHeight() < screenHeight
                        )
                        )
                        {
                            sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, screenWidth, screenHeight);
                        }


                    }
                    // Keeps the dialog up for at least a second before it is dismissed.
                    Thread.sleep(1000);
                } catch (Throwable e) {
                    e.printStackTrace();
                    loadFailed = true;
                    dialog.dismiss();
                }

                // Dismissing here fires DismissHandler, which either reports the failure or
                // creates the editor.
                dialog.dismiss();

        }
    }

    /**
     * Runs when the import dialog closes. On failure it calls failureCallback and stops; otherwise
     * it builds the editor and then simulates a tap on the auto button so the auto tool is
     * selected first.
     */
    private class DismissHandler implements android.content.DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(android.content.DialogInterface di) {
            if (loadFailed) {
                failureCallback.onFailure();
                return;
            }
            createEditView();
            // createEditView must come first because the auto click calls selectTool and setMode
            // on editView.
            runOnUiThread(new AutoClickAction());
        }

        private class AutoClickAction implements Runnable {
            @Override
            public void run() {
                onClick(autoBtn);
            }
        }
    }

    // Create edit view
    private void createEditView() {

        // Create edit view.
        editView = new StickerEditView(this);
        // Builds a new StickerEditView for the padded bitmap plus an overlay ImageView, replaces
        // whatever mainRel held, resets its zoom, and wires the undo/redo and action callbacks. It
        // runs once per import, so each edit starts from a fresh editor.
        overlayImage = new ImageView(this);

        // Set image and mode
        editView.setImageBitmap(sourceBitmap);
        // The overlay is the unpadded copy tinted green inside the same border; selectTool shows
        // it only in restore mode.
        overlayImage.setImageBitmap(buildEditorBitmap(sourceBitmap));

        // The editor starts read-only with no mode; the auto click that follows the dismiss makes
        // it editable.
        editView.setEditable(false);
        editView.setMode(StickerEditView.MODE_NONE);
        editView.invalidate();

        // Default settings
        offsetSeekbar.setProgress(225);
        // editView is already assigned, so the listeners act on these defaults: the offset bar at
        // 225 gives offset 75, and radius 18 gives 20. The threshold listener reacts only when a
        // drag ends, so progress 20 is shown but not applied here.
        radiusSeekbar.setProgress(18);
        thresholdSeekbar.setProgress(20);

        // Attach to layout
        RelativeLayout parentLayout = findViewById(R.id.main_rel_parent);
        ViewGroup.LayoutParams mainLayoutParams = parentLayout.getLayoutParams();

        // Clearing views and resetting scale drops any editor and zoom left from an earlier
        // import. The overlay is added first so the editor draws on top of it.
        mainRel.removeAllViews();
        mainRel.setScaleY(1.0f);
        mainRel.setScaleX(1.0f);
        mainRel.addView(overlayImage);
        mainRel.addView(editView);

        parentLayout.setLayoutParams(mainLayoutParams);
        editView.invalidate();


        overlayImage.setVisibility(View.GONE);
        // Both callbacks pass the enabled flag and count straight into updateUndoRedo, which posts
        // the change to the UI thread.
        editView.setUndoRedoListener(new StickerEditView.UndoRedoListener() {
            @Override
            public void onUndoChanged(boolean isEnabled, int undoCount) {
                if (isEnabled) {
                    updateUndoRedo(undoText, undoCount, undoBtn, R.drawable.ic_undo, true);
                } else {
                    updateUndoRedo(undoText, undoCount, undoBtn, R.drawable.ic_undo, false);
                }
            }

            @Override
            public void onRedoChanged(boolean isEnabled, int redoCount) {
                if (isEnabled) {
                    updateUndoRedo(redoText, redoCount, redoBtn, R.drawable.ic_redo, true);
                } else {
                    updateUndoRedo(redoText, redoCount, redoBtn, R.drawable.ic_redo, false);
                }
            }
        });

        if (compactMode) {
            editView.setActionListener(new CompactActionListener());
        } else {
            editView.setActionListener(new DefaultActionListener());
        }
    }

    /**
     * Forwards container visibility changes to the UI thread like the default listener, but sends
     * offset events to postActionResult, whose runnable has an empty body.
     */
    private class CompactActionListener implements StickerEditView.ActionListener {
        @Override
        public void onContainerEvent(int visibility) {
            runOnUiThread(new ContainerVisibility(visibility));
        }

        @Override
        public void onOffsetEvent(int event) {
            postActionResult(event);
        }
    }

    /**
     * Worker-thread side of the redo button: it posts editView.redo to the UI thread, keeps the
     * non-cancelable dialog up for half a second, then dismisses it. An interrupted sleep still
     * ends in dismiss.
     */
    private class RedoTask implements Runnable {
        final android.app.ProgressDialog dialog;
        RedoTask(android.app.ProgressDialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void run() {
            try {
                runOnUiThread(new RedoAction());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        private class RedoAction implements Runnable {
            @Override
            public void run() {
                editView.redo();
            }
        }
    }

    /**
     * Same sequence as RedoTask, but calls editView.undo.
     */
    private class UndoTask implements Runnable {
        final android.app.ProgressDialog dialog;
        UndoTask(android.app.ProgressDialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void run() {
            try {
                runOnUiThread(new UndoAction());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }

        private class UndoAction implements Runnable {
            @Override
            public void run() {
                editView.undo();
            }
        }
    }

    private class NoOpRunnable implements Runnable {
        NoOpRunnable(int event) {
        }

        @Override
        public void run() {
        }
    }

    private void postActionResult(int event) {
        runOnUiThread(new NoOpRunnable(event));
    }

    /**
     * Applies one undo or redo button state: background drawable, enabled flag and the count
     * label.
     */
    private class UndoRedoUpdate implements Runnable {
        final ImageView imageView;
        final int backgroundRes;
        final boolean enabled;
        final TextView textView;
        final int count;

        UndoRedoUpdate(ImageView imageView, int backgroundRes, boolean enabled, TextView textView, int count) {
            this.imageView = imageView;
            this.backgroundRes = backgroundRes;
            this.enabled = enabled;
            this.textView = textView;
            this.count = count;
        }

        @Override
        public void run() {
            imageView.setBackgroundResource(backgroundRes);
            imageView.setEnabled(this.enabled);
            textView.setText(String.valueOf(count));
        }
    }

    /**
     * Posts through runOnUiThread so the editor callbacks can call it from any thread; on the UI
     * thread the update runs at once.
     */
    public void updateUndoRedo(TextView textView, int count, ImageView imageView,
                               int backgroundRes, boolean enabled) {
            runOnUiThread(new UndoRedoUpdate(imageView, backgroundRes, enabled, textView, count));
    }

    /**
     * Only event value 5 has an effect, and it hides the offset seek bar layout; other values are
     * ignored.
     */
    private class OffsetVisibility implements Runnable {
        final int value;

        OffsetVisibility(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            if (value == 5) {
                offsetSeekbarLay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Value 0 hides the seek container and 1 shows it; any other value leaves it unchanged.
     */
    private class ContainerVisibility implements Runnable {
        final int value;

        ContainerVisibility(int value) {
            this.value = value;
        }

        @Override
        public void run() {
            if (value == 0) {
                relSeekContainer.setVisibility(View.GONE);
            }


            if (value == 1) {
                relSeekContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private class DefaultActionListener implements StickerEditView.ActionListener {
        @Override
        public void onContainerEvent(int visibility) {
            runOnUiThread(new ContainerVisibility(visibility));
        }

        @Override
        public void onOffsetEvent(int event) {
            runOnUiThread(new OffsetVisibility(event));
        }
    }

    /**
     * Maps bar progress to editor offset by subtracting 150, so progress 0 gives -150 and 225
     * gives 75; selectTool adds 150 back when it loads a bar. Ignored until the editor exists.
     */
    private class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean bFromUser) {
            if (editView != null) {
                editView.setOffset(value - 150);
                editView.invalidate();
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    /**
     * Brush radius is progress plus 2, so the smallest radius is 2 and the default progress 18
     * gives 20.
     */
    private class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean bFromUser) {
            if (editView != null) {
                editView.setRadius(value + 2);
                editView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    /**
     * The threshold is set and applied only when the user lets go of the bar, not during the drag.
     * Progress p becomes threshold p + 10, so 20 gives 30.
     */
    private class ThresholdSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean bFromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (editView != null) {
                editView.setThreshold(bar.getProgress() + 10);
                editView.applyThreshold();
            }
        }
    }



    /**
     * Angle in degrees, from atan2 in the range -180 to 180, of the line from the second finger to
     * the first; fingers at (100,100) and (0,0) give 45.
     */
    private float angleOf(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Writes the point halfway between the first two pointers into the given point.
     */
    private void midpoint(android.graphics.PointF point, MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2f;
        float midY = (event.getY(0) + event.getY(1)) / 2f;
        point.set(midX, midY);
    }

    /**
     * Distance between the first two pointers, truncated to whole pixels by the int cast; fingers
     * 3 and 4 px apart on the two axes give 5.
     */
    private float spacing(MotionEvent event) {

        float distanceX = event.getX(0) - event.getX(1);
        float distanceY = event.getY(0) - event.getY(1);

        return (int) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
    }

    /**
     * Moves, scales and rotates the placeholder image directly. One finger drags it in raw screen
     * coordinates, and a second finger switches to pinch mode when the fingers are more than 10 px
     * apart.
     */
    private void onImageTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {

                if (dragFinished) break;
                if (touchMode == 1) {
                    // Raw coordinates plus the stored grab offset; a zero-duration animation moves
                    // the view at once.
                    view.animate().x(event.getRawX() + dragOffsetX).y(event.getRawY() + dragOffsetY)
                            .setDuration(0).start();
                }


                if (touchMode == 2 && event.getPointerCount() == 2) {
                    float newSpacing = spacing(event);
                    if (newSpacing > 10f) {
                        // Multiplies the current scale by the current spacing over the spacing at
                        // pointer down, so 300 against 200 at scale 1 gives 1.5. touchMode 2 is
                        // only entered when that earlier spacing was over 10 px, so the divisor is
                        // never near zero.
                        float scale = (newSpacing / initialDistance) * view.getScaleX();
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    if (pointerPositions != null) {
                        // Adds the angle change since pointer down to the view's current rotation.
                        currentRotation = angleOf(event);
                        float deltaAngle = currentRotation - startRotation;
                        view.setRotation(view.getRotation() + deltaAngle);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP:

                if (touchMode == 1) {
                    event.getX();
                    event.getY();
                }

                // Lifting the last finger ends any gesture and blocks moves until the next down.
                touchMode = 0;
                dragFinished = true;
                pointerPositions = null;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                touchMode = 0;
                dragFinished = true;
                pointerPositions = null;
                break;
            // Lifting one of two fingers drops back to idle, not to dragging, so the remaining
            // finger does not move the view until a new down.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                pointerPositions = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch starts only when the fingers are over 10 px apart. Positions and start
                // angle are recorded either way, but scaling and rotation both need touchMode 2.
                initialDistance = spacing(event);
                if (initialDistance > 10f) {
                    midpoint(midPoint, event);
                    touchMode = 2;
                }

                pointerPositions = new float[4];
                pointerPositions[0] = event.getX(0);
                pointerPositions[1] = event.getX(1);
                pointerPositions[2] = event.getY(0);
                pointerPositions[3] = event.getY(1);
                startRotation = angleOf(event);
                break;
            case MotionEvent.ACTION_DOWN:
                // Grab offset is view position minus raw touch: a view at x 50 touched at raw x
                // 200 gives -150, so a move to raw 260 puts the view at 110.
                dragOffsetX = view.getX() - event.getRawX();
                dragOffsetY = view.getY() - event.getRawY();
                dragStart.set(event.getX(), event.getY());
                dragFinished = false;
                touchMode = 1;

                pointerPositions = null;
                break;
        }
    }

    // JSON helpers
    private String readJsonFile(java.io.File file) {
        // Parses the file with json-simple and returns the parsed value written out again as text,
        // or null if the file is missing, unreadable or not valid JSON.
        String result = null;
        try (java.io.FileReader reader = new java.io.FileReader(file)) {
            JSONParser parser = new JSONParser();
            result = parser.parse(reader).toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates the file if needed and replaces its whole contents with data, since the FileWriter
     * does not append. IO errors are printed and then rethrown to the caller.
     */
    private void writeFile(java.io.File file, String data) throws IOException
    {
            try
            {
                if (!file.exists())
                {
                    file.createNewFile();
                }
                java.io.FileWriter fw = new java.io.FileWriter(file.getAbsoluteFile());
                java.io.BufferedWriter bw = new java.io.BufferedWriter(fw);
                bw.write(data);
                bw.close();

            }

            catch (IOException e)
            {
                System.out.println("Error: " + e);
                e.printStackTrace();
                throw e;
            }



    }

    /**
     * Scales to an exact size with separate x and y factors, so the aspect ratio is not kept:
     * 1024x768 to 512x512 uses 0.5 and about 0.667.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int targetWidth, int targetHeight)
    {
        int imageWidth  = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(
                (float) targetWidth  / (float) imageWidth,
                (float) targetHeight / (float) imageHeight
        );

        return Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, false);
    }

    /**
     * Draws sourceCopy inside a transparent 42 dp border, covers the image area with green at
     * alpha 0x50 (80 of 255), and scales the whole to the editor area. The argument supplies only
     * the pixel config; the size comes from bitmapWidth and bitmapHeight.
     */
    public Bitmap buildEditorBitmap(Bitmap bitmap) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(0x50);
        int borderSize = BitmapUtils.dpToPx(Custom.this, 42);

        Bitmap output = Bitmap.createBitmap(
                bitmapWidth + borderSize + borderSize,
                bitmapHeight + borderSize + borderSize,
                bitmap.getConfig());

        android.graphics.Canvas cvs = new android.graphics.Canvas(output);
        cvs.drawColor(Color.TRANSPARENT);
        cvs.drawBitmap(sourceCopy, borderSize, borderSize, null);

        cvs.drawRect(borderSize, borderSize, bitmapWidth + borderSize, bitmapHeight + borderSize, paint);
        return BitmapUtils.scaleBitmap(output, screenWidth, screenHeight);
    }

    /**
     * Each press advances one step, and the color of the shown drawable picks the next entry.
     * After black the index runs off the end and the tbg image is reloaded; anything that is not a
     * ColorDrawable, such as that image, starts again at white.
     */
    private void onBackgroundClick() {
        // Behind the picture: the checker, then white, grey and black, then the checker again
        int[] colors = {Color.WHITE, Color.GRAY, Color.BLACK};
        android.graphics.drawable.Drawable shown = transparentBg.getDrawable();
        int next = 0;
        if (shown instanceof android.graphics.drawable.ColorDrawable) {
            int color = ((android.graphics.drawable.ColorDrawable) shown).getColor();
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == color) next = i + 1;
            }
        }
        if (next < colors.length) {
            transparentBg.setImageDrawable(new android.graphics.drawable.ColorDrawable(colors[next]));
        } else {
            new TransparentBgLoader().run();
        }
    }


        // Theme color helper
    public static int resolveThemeColor(Context context, int attrId) {
            // Resolves a theme attribute and returns its raw data word, which for a color
            // attribute is the ARGB value; any exception yields 0, fully transparent as a color.
            try {
                TypedValue tv = new TypedValue();
                context.getTheme().resolveAttribute(attrId, tv, true);
                return tv.data;
            } catch (Exception e) {
                return 0;
            }
        }



    /**
     * Order matters here: the two hooks run first, then initEditor binds views and measures the
     * screen. Only then does the import dialog start the thread that reads screenWidth and
     * screenHeight.
     */
    protected void startEditing() {
            // Prepare editor layout
            prepareLayout();
            prepareToolbar();
            initEditor();

            // Show import dialog
            showImportDialog();
        }

    /**
     * Resets state and binds the editor views for a new session; toolViews is allocated before
     * findViews writes into it.
     */
    protected void initEditor() {
        AnimationUtils.loadAnimation(this, R.anim.slide_up_new);
        AnimationUtils.loadAnimation(this, R.anim.slide_down_new);
        AnimationUtils.loadAnimation(this, R.anim.scal_anim);
        toolViews = new View[5];
        loadFailed = false;
        compactMode = false;

        findViews();
        getSharedPreferences("MyPrefs", MODE_PRIVATE);




        compactMode = false;

            // Screen metrics
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenHeightPx = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            // Takes 120 dp, converted by BitmapUtils.dpToPx, off the display height, so images are
            // scaled to an area that much shorter than the display.
            screenHeight = screenHeightPx - BitmapUtils.dpToPx(this, 120);



        // Transparent background loader
            mainRel.postDelayed(new TransparentBgLoader(), 1000);
        }




    // Find and bind views
    private void findViews()
    {


            // Primary containers
            offsetSeekbarLay = findViewById(R.id.offset_seekbar_lay);
            // Binds the editor views and routes their clicks to onClick. It must run after
            // toolViews is allocated and before createEditView, whose seek bar defaults go through
            // the listeners set here.
            relSeekContainer = findViewById(R.id.rel_seek_container);

            // Tool buttons rows
            findViewById(R.id.auto_btn_rel);
            findViewById(R.id.erase_btn_rel);
            findViewById(R.id.restore_btn_rel);
            findViewById(R.id.lasso_btn_rel);
            findViewById(R.id.zoom_btn_rel);

            headerText = findViewById(R.id.headertext);
            headerDescription=findViewById(R.id.headerDescription);
            mainRel = findViewById(R.id.main_rel);
            // Seek areas
            thresholdSeekLay = findViewById(R.id.lay_threshold_seek);
            offsetSeekLay = findViewById(R.id.lay_offset_seek);
            lassoCutLay = findViewById(R.id.lay_lasso_cut);

            // Cut options
            insideCutLay = findViewById(R.id.inside_cut_lay);
            outsideCutLay = findViewById(R.id.outside_cut_lay);

            // Undo / Redo
            undoBtn = findViewById(R.id.btn_undo);
            redoBtn = findViewById(R.id.btn_redo);

            // Bottom toolbar
            RelativeLayout bottomBar = findViewById(R.id.rel_down_btns);
            autoBtn = findViewById(R.id.auto_btn);
            eraseBtn = findViewById(R.id.erase_btn);
            restoreBtn = findViewById(R.id.restore_btn);
            lassoBtn = findViewById(R.id.lasso_btn);
            zoomBtn = findViewById(R.id.zoom_btn);
            backBtn = findViewById(R.id.btn_back);
            saveImageBtn = findViewById(R.id.save_image_btn);
            bgBtn = findViewById(R.id.btn_bg);
            transparentBg = findViewById(R.id.tbg_img);
            undoText = findViewById(R.id.txt_undo);
            redoText = findViewById(R.id.txt_redo);

            // Listeners
            backBtn.setOnClickListener(this);
            undoBtn.setOnClickListener(this);
            redoBtn.setOnClickListener(this);
            // Undo and redo stay disabled until the editor's UndoRedoListener reports something to
            // undo or redo.
            undoBtn.setEnabled(false);
            redoBtn.setEnabled(false);
            saveImageBtn.setOnClickListener(this);
            bgBtn.setOnClickListener(this);
            eraseBtn.setOnClickListener(this);
            autoBtn.setOnClickListener(this);
            lassoBtn.setOnClickListener(this);
            restoreBtn.setOnClickListener(this);
            // After this line, the grandparent container of each tool button gets this listener
            // too, so taps around the icon also reach onClick.
            zoomBtn.setOnClickListener(this);
            ((View) eraseBtn.getParent().getParent()).setOnClickListener(this);
            ((View) autoBtn.getParent().getParent()).setOnClickListener(this);
            ((View) lassoBtn.getParent().getParent()).setOnClickListener(this);
            ((View) restoreBtn.getParent().getParent()).setOnClickListener(this);
            ((View) zoomBtn.getParent().getParent()).setOnClickListener(this);

            insideCutLay.setOnClickListener(this);
            outsideCutLay.setOnClickListener(this);

            // Mode arrays
            toolViews[0] = findViewById(R.id.auto_btn_lay);
            toolViews[1] = findViewById(R.id.erase_btn_lay);
            toolViews[2] = findViewById(R.id.restore_btn_lay);
            toolViews[3] = findViewById(R.id.lasso_btn_lay);
            toolViews[4] = findViewById(R.id.zoom_btn_lay);

            // Seekbars

            offsetSeekbar1 = findViewById(R.id.offset_seekbar1);
            offsetSeekbar2 = findViewById(R.id.offset_seekbar2);
            offsetSeekbar = findViewById(R.id.offset_seekbar);
        // One listener instance serves all three offset bars.
        OffsetSeekListener offsetSeekListener = new OffsetSeekListener();
        offsetSeekbar.setOnSeekBarChangeListener(offsetSeekListener);
        offsetSeekbar1.setOnSeekBarChangeListener(offsetSeekListener);
        offsetSeekbar2.setOnSeekBarChangeListener(offsetSeekListener);
            radiusSeekbar = findViewById(R.id.radius_seekbar);
            radiusSeekbar.setOnSeekBarChangeListener(new RadiusSeekListener());

            thresholdSeekbar = findViewById(R.id.threshold_seekbar);
            thresholdSeekbar.setOnSeekBarChangeListener(new ThresholdSeekListener());
        }

    // Display selected tool
    public void selectTool(int toolLayoutId)
    {
        // Highlights the chosen tool container in the theme's primary_darkest color and clears the
        // others, then shows that tool's seek panel and header texts. It reads editView, so it can
        // run only after createEditView.
        for (int i = 0; i < toolViews.length; i++) {
            if (toolViews[i].getId() == toolLayoutId) {
                toolViews[i].setBackgroundColor(resolveThemeColor(this,R.attr.primary_darkest));

            } else {
                toolViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (toolLayoutId == R.id.erase_btn_lay)
        {
            // Loads the bar from the editor's offset, the inverse of OffsetSeekListener, so offset
            // 75 shows as 225. Erase and restore share offsetSeekbar, while auto and lasso each
            // have their own bar.
            offsetSeekbar.setProgress(editView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.VISIBLE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLay.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.erase));
            headerDescription.setText(getResources().getString(R.string.eraseDescription));
        }
        if (toolLayoutId == R.id.auto_btn_lay) {
            offsetSeekbar1.setProgress(editView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.VISIBLE);
            lassoCutLay.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.auto));
            headerDescription.setText(getResources().getString(R.string.autoDescription));
        }
        if (toolLayoutId == R.id.lasso_btn_lay) {
            offsetSeekbar2.setProgress(editView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLay.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.lasso));
            headerDescription.setText(getResources().getString(R.string.lassoDescription));
        }
        if (toolLayoutId == R.id.restore_btn_lay) {
            offsetSeekbar.setProgress(editView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.VISIBLE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLay.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
            headerDescription.setText(getResources().getString(R.string.restoreDescription));
        }
        if (toolLayoutId == R.id.zoom_btn_lay) {
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLay.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
            headerDescription.setText(getResources().getString(R.string.zoomDescription));
        }
        // The green overlay is shown for restore only.
        if (toolLayoutId == R.id.restore_btn_lay) {
            overlayImage.setVisibility(View.VISIBLE);

        } else {
            overlayImage.setVisibility(View.GONE);

        }
        // For every tool but zoom, the editor receives mainRel's current scale, which the zoom
        // tool may have changed.
        if (toolLayoutId != R.id.zoom_btn_lay) {
            editView.setScale(mainRel.getScaleX());
        }
    }

    /**
     * Empty hook called from startEditing before initEditor, like prepareLayout below.
     */
    protected void prepareToolbar() {

    }
    // Layout preparation
    protected void prepareLayout()
    {
    }

    /**
     * Created anew in createEditView and null until the first import completes, which the seek
     * listeners check.
     */
    private StickerEditView editView;

    /**
     * Sets up the image screen only when PermissionHelper reports its permissions are granted;
     * otherwise it asks for them and leaves those views unbound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        PermissionHelper permissionHelper= new PermissionHelper(getApplicationContext(), Custom.this);
        if(permissionHelper.hasPermissions())
        {


            imageLayout = findViewById(R.id.imageLayout);
            eraserLayout= findViewById(R.id.eraserLayout);
            placeHolderImage = findViewById(R.id.place_holder_imageview);
            backgroundEraseBtn = findViewById(R.id.backgroundErase);
            saveBtn = findViewById(R.id.save);


            SquareLayout squareLayout = findViewById(R.id.background);

            startAppAd = new StartAppAd(this);

            addImageBtn  = findViewById(R.id.addImage);
            addImageBtn.setOnClickListener(this);
            saveBtn.setOnClickListener(this);
            analytics = FirebaseAnalytics.getInstance(this);
            // A failed import goes through onBackPressed; inEraserMode is already true then, so it
            // swaps back to the image layout instead of closing.
            failureCallback = this::onBackPressed;


            backgroundEraseBtn.setOnClickListener(this);


            // The listener consumes every event and brings the image above its siblings before
            // handing the event to onImageTouch.
            placeHolderImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ImageView image = (ImageView) view;
                    image.bringToFront();
                    onImageTouch(image, event);
                    return true;
                }
            });

        }
        else
        {


            permissionHelper.requestPermissions();
        }

        }
    /**
     * Starts loading a rewarded video each time the screen resumes, so one can be ready for the
     * next save.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (startAppAd != null) {
            startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Sorted listing of the chosen pack folder, read again during saveSticker after each change to
     * the folder.
     */
    java.io.File[] stickerFiles;

    java.io.File stickerFile;
    /**
     * Folder of the chosen pack, with or without a trailing separator depending on the step.
     */
    String packDirPath;
    int selectedPackIndex = 0;
    int iconIndex = 0;



    /**
     * Drops the bitmap references and closes the editor's progress dialog if it is still showing.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
                try
                {


                    if (sourceBitmap != null) sourceBitmap = null;
                    if (finalBitmap != null) finalBitmap = null;

                    pickedBitmap=null;

                    if (editView != null &&
                            editView.progressDialog != null &&
                            editView.progressDialog.isShowing()) {
                        editView.progressDialog.dismiss();
                    }


                }
                catch (Exception e)
                {
                    e.printStackTrace();

                }

    }

    /**
     * Static, so the last edited bitmap can be reached without an instance; set by the
     * save_image_btn handler.
     */
    public static Bitmap finalBitmap;

    /**
     * Writes the current sticker into the first pack folder that does not hold exactly 31 entries,
     * then adds or rewrites that pack's entry in .stickers/content.json and closes the screen.
     * Nothing is saved without a picked image, and a toast says so when every pack folder has 31
     * entries.
     */
    public void saveSticker()
    {
        if(pickedBitmap!=null)
        {
                   // Starts past the end so that, if every pack folder is full, the range check
                   // below fails: with three packs all holding 31 files the index stays 3.
                   selectedPackIndex=PackCatalog.identifiers().size();
                   for(int i=0; i<PackCatalog.identifiers().size(); i++)
            {
                String path1 = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(i);
                Log.d("Files", "Path: " + path1);
                java.io.File directory1 = new java.io.File(path1);
                java.io.File[] files1 = directory1.listFiles();
                Log.d("Files", "Size: "+ files1.length);

                // 31 entries count as a full pack; the first folder with any other count is
                // chosen.
                if(files1.length!=31)
                {
                    selectedPackIndex=i;

                    break;
                }

            }
            if(selectedPackIndex<PackCatalog.identifiers().size())
            {

                packDirPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex);
                Log.d("Files", "Path: " + packDirPath);
                java.io.File directory = new java.io.File(packDirPath);
                stickerFiles = directory.listFiles();
                Log.d("Files", "Size: " + stickerFiles.length);

                // Names are sorted so the position checks below refer to a fixed order.
                if(stickerFiles!=null && stickerFiles.length>1) {
                    Arrays.sort(stickerFiles, new Comparator<java.io.File>() {
                        public int compare(java.io.File f1, java.io.File f2) {
                            return f1.getName().compareTo(f2.getName());
                        }
                    });
                }

                // Finds the first placeholder icon in the sorted list; iconIndex stays 0 if none
                // is found or if one sits first.
                iconIndex=0;
                for(int i=0;i< stickerFiles.length;i++)
                {
                    if(stickerFiles[i].getName().equals("1_custom_icon.webp"))
                    {
                        iconIndex=i;
                        break;
                    }
                    else if(stickerFiles[i].getName().equals("2_custom_icon.webp"))
                    {
                        iconIndex=i;
                        break;
                    }
                }


                // Index 0 names the new file after the entry count, so 5 entries give
                // 5_custom.webp. Index 1 or 2 deletes that placeholder and writes 2_custom.webp or
                // 3_custom.webp instead. Any other index leaves stickerFile as it was.
                if(iconIndex==0)
                {
                    stickerFile = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex)+java.io.File.separator+stickerFiles.length+"_custom.webp");

                }
                else if(iconIndex==1)
                {
                    stickerFiles[iconIndex].delete();
                    if(stickerFiles[iconIndex].exists()){
                        System.out.println("<><<> is exists");}
                    stickerFile = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex)+java.io.File.separator+"2_custom.webp");



                }
                else if(iconIndex==2)
                {
                    stickerFiles[iconIndex].delete();
                    if(stickerFiles[iconIndex].exists()){
                        System.out.println("<><<> is exists");}
                    stickerFile = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex)+java.io.File.separator+"3_custom.webp");

                }
                System.out.println("<><>"+stickerFiles[0].getName());



            // The sticker comes from the drawing cache of the view with id background, so it is
            // what that view currently shows on screen.
            try {
                View backgroundView = getWindow().getDecorView().findViewById(R.id.background);
                backgroundView.setDrawingCacheEnabled(true);
                Bitmap bitmap=backgroundView.getDrawingCache();
                java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();

                // Output is forced to 512x512, which stretches a capture that is not square.
                Bitmap outputBmp = resizeBitmap(bitmap, 512, 512);

                // Tries WebP quality 100, then 80, then 70 while the size in whole KB is 100 or
                // more; the quality 70 result is written whatever its size. For example, 150 KB at
                // 100 and 110 KB at 80 leads to quality 70.
                outputBmp.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
                System.out.println("<><>   BYTESS    "+byteArrayOutputStream.toByteArray().length/1024);
                if(byteArrayOutputStream.toByteArray().length/1024 >= 100)
                {
                    byteArrayOutputStream.reset();
                    outputBmp.compress(Bitmap.CompressFormat.WEBP, 80, byteArrayOutputStream);
                    System.out.println("<><>   BYTESS    "+byteArrayOutputStream.toByteArray().length/1024);
                    if(byteArrayOutputStream.toByteArray().length/1024 >= 100)
                    {
                        byteArrayOutputStream.reset();
                        outputBmp.compress(Bitmap.CompressFormat.WEBP, 70, byteArrayOutputStream);
                    }
                }
                FileOutputStream fos;
                try
                {

                    // Write errors are only printed, so the JSON update below still runs.
                    fos = new FileOutputStream(stickerFile);
                    fos.write(byteArrayOutputStream.toByteArray());
                    fos.flush();
                    fos.close();

                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }


                    // content.json sits one level above the pack folders. The pack folder is
                    // listed again so the new file appears in the sticker list.
                    java.io.File jsFile = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+"content.json");
                    packDirPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex);
                    Log.d("Files", "Path: " + packDirPath);
                    stickerFiles = new java.io.File(packDirPath).listFiles();
                    Log.d("Files", "Size: " + stickerFiles.length);

                    if(stickerFiles!=null && stickerFiles.length>1) {
                        Arrays.sort(stickerFiles, new Comparator<java.io.File>() {
                            public int compare(java.io.File f1, java.io.File f2) {
                                return f1.getName().compareTo(f2.getName());
                            }
                        });
                    }



                    String jsonText="";

                    existingPackIndex=-1;
                    // The catalog is updated, and the screen closed, only when both content.json
                    // and the pack folder exist.
                    if(jsFile.exists() && directory.exists())
                    {
                        JSONObject packJson;
                        org.json.JSONArray jsonArray;
                        JSONObject json;

                       jsonText = readJsonFile(jsFile);

                        // Parsed again with org.json so the sticker_packs array can be changed in
                        // place and written back.
                        json = new JSONObject(jsonText);




                        jsonArray = json.getJSONArray("sticker_packs");

                        // Scans every entry, so if an identifier appears twice the last match
                        // wins.
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            packJson= jsonArray.getJSONObject(i);
                            String packId=packJson.getString("identifier");
                            System.out.println("<><><> "+packId);
                            if(packId.equals(PackCatalog.identifiers().get(selectedPackIndex)))
                            {
                                existingPackIndex=i;

                            }
                        }
                       // For an existing entry every metadata field is overwritten and the sticker
                       // list is rebuilt from the folder, leaving out .png files such as the tray
                       // icon name icon.png.
                       if(existingPackIndex!=-1)
                           {

                               packJson= jsonArray.getJSONObject(existingPackIndex);

                                    packJson.put("identifier",PackCatalog.identifiers().get(selectedPackIndex));
                                    packJson.put("name",PackCatalog.names().get(selectedPackIndex));
                                    packJson.put("publisher","by Example Studio");
                                    packJson.put("tray_image_file","icon.png");
                                    packJson.put("publisher_email", "");
                                    packJson.put("publisher_website", "");
                                    packJson.put("privacy_policy_website", "");
                                    packJson.put("license_agreement_website", "");
                                    org.json.JSONArray stickersJson = new org.json.JSONArray();
                                    for(int j=0;j< stickerFiles.length;j++)
                                    {
                                        if (!stickerFiles[j].getName().endsWith(".png")) {
                                            JSONObject stickerJson = new JSONObject();
                                            stickerJson.put("image_file", stickerFiles[j].getName());
                                            stickersJson.put(stickerJson);
                                        }

                                    }
                                    packJson.put("stickers",stickersJson);



                           }
                       else if(existingPackIndex==-1)
                       {

                           // A new pack first gets both placeholder icon assets copied in, then
                           // the folder is listed again so they are part of the new entry's
                           // sticker list.
                           packDirPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex)+java.io.File.separator;

                        copyAssetFile(packDirPath,"1_custom_icon.webp");

                           copyAssetFile(packDirPath,"2_custom_icon.webp");

                           packDirPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+java.io.File.separator+".stickers"+java.io.File.separator+PackCatalog.identifiers().get(selectedPackIndex);
                           Log.d("Files", "Path: " + packDirPath);
                           stickerFiles = new java.io.File(packDirPath).listFiles();
                           Log.d("Files", "Size: " + stickerFiles.length);

                           if(stickerFiles!=null && stickerFiles.length>1) {
                               Arrays.sort(stickerFiles, new Comparator<java.io.File>() {
                                   public int compare(java.io.File f1, java.io.File f2) {
                                       return f1.getName().compareTo(f2.getName());
                                   }
                               });
                           }

                             packJson = new JSONObject();
                                     packJson.put("identifier", PackCatalog.identifiers().get(selectedPackIndex));
                                    packJson.put("name",PackCatalog.names().get(selectedPackIndex));
                                     packJson.put("publisher","by Example Studio");
                                    packJson.put("tray_image_file", "icon.png");
                                     packJson.put("publisher_email", "");
                                     packJson.put("publisher_website", "");
                                    packJson.put("privacy_policy_website", "");
                                     packJson.put("license_agreement_website", "");
                                    org.json.JSONArray stickersJson = new org.json.JSONArray();
                                     for(int j=0;j< stickerFiles.length;j++)
                                    {
                                        if (!stickerFiles[j].getName().endsWith(".png")) {
                                            JSONObject stickerJson = new JSONObject();
                                            stickerJson.put("image_file", stickerFiles[j].getName());
                                            stickersJson.put(stickerJson);
                                        }
                                    }
                                     packJson.put("stickers",stickersJson);
                           // Appending to jsonArray already changes json; the put only stores the
                           // same array back under its key.
                           jsonArray.put(packJson);
                           json.put("sticker_packs", jsonArray);
                       }


                        System.out.println("<>>>>>>>> "+json.toString());
                        // The whole catalog is rewritten, then the fragment's pack list is
                        // refreshed and the activity closes without a transition.
                        writeFile(jsFile,json.toString());

                        CustomStickersFragment.getInstance().refreshPacks();
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }
            catch (Exception e){
                    e.printStackTrace();
                    // Any exception from capture, encoding or JSON handling ends here with a
                    // toast, and the screen stays open.
                    Toast.makeText(Custom.this, "Could not save the sticker", Toast.LENGTH_SHORT).show();
                } catch (Error e) {
                    e.printStackTrace();
                }
        }
            else{
            Toast.makeText(Custom.this, "All your sticker packs are full", Toast.LENGTH_SHORT).show();
        }
            }
            else{
            Toast.makeText(Custom.this, "Please select image First", Toast.LENGTH_SHORT).show();

                }
    }
    /**
     * Copies a root-level asset with the given name into targetPath under the same name; a name
     * not in the asset list is skipped without a message.
     */
    private void copyAssetFile(String targetPath, String sourceName) {
        AssetManager assetManager = getAssets();

        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files) {
            if (filename.equals(sourceName)) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(filename);
                    java.io.File outFile = new java.io.File(targetPath, filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    /**
     * Dispatches every registered click by view id. The analytics bundle carries that id but is
     * logged only for the edit and save buttons.
     */
    @Override
    public void onClick(View v)
    {
        Bundle params = new Bundle();
        params.putInt("buttonID",v.getId());

        switch (v.getId())
        { case R.id.addImage:

            startActivityForResult(new Intent(Custom.this, ImagePickActivity.class),1);
            overridePendingTransition(R.anim.slide_up,R.anim.stay);
            break;
            case R.id.backgroundErase:

                analytics.logEvent("editImageButton", params);

                // Editing needs a picked image. Eraser mode is set before startEditing so that a
                // failed import comes back here through onBackPressed.
                if(pickedBitmap!=null)
                {
                    inEraserMode=true;
                    imageLayout.setVisibility(View.GONE);
                    eraserLayout.setVisibility(View.VISIBLE);

                    sourceBitmap=pickedBitmap;
                    startEditing();
                }
                else{
                    Toast.makeText(Custom.this, "Please select image for edit", Toast.LENGTH_SHORT).show();

                }



                break;

            case R.id.save:



                analytics.logEvent("saveStickerButton", params);

                // Every AdPolicy.limit-th save tries the rewarded ad. If it is ready the counter
                // goes back to 1, and the sticker is saved when showAd returns false or when the
                // video completes. If it is not ready the sticker is saved at once and the counter
                // stays at the limit, so the next save tries again.
                if(AdPolicy.counter == AdPolicy.limit) {

                    if (startAppAd.isReady())
                    {
                        AdPolicy.counter = 1;
                        if (!startAppAd.showAd()) {
                            saveSticker(); // the ad did not show
                        }
                    }
                    else{
                        saveSticker();
                    }
                    // The listener is registered in every case of this branch, including after a
                    // direct save.
                    startAppAd.setVideoListener(new VideoListener()
                    {
                        @Override
                        public void onVideoCompleted() {
                            //reward the user
                            saveSticker();
                        }
                    });
                } else {
                    // Below the limit the save is counted and done right away.
                    AdPolicy.counter++;
                    saveSticker();
                }




                break;
            case R.id.btn_back:
                eraserLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                inEraserMode=false;
                break;

            // Undo and redo show a blocking dialog and run on a worker thread that posts the
            // actual call back to the UI thread.
            case R.id.btn_undo:
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(this, R.style.Dailog);
                dialog.setMessage(getString(R.string.undoing) + "...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
                new Thread(new UndoTask(dialog)).start();
                break;

            case R.id.btn_redo:
                android.app.ProgressDialog redoDialog = new android.app.ProgressDialog(this, R.style.Dailog);
                redoDialog.setMessage(getString(R.string.redoing) + "...");
                redoDialog.setIndeterminate(true);
                redoDialog.setCancelable(false);
                redoDialog.show();
                new Thread(new RedoTask(redoDialog)).start();
                break;


            // Brings the editor output back to the original size: scale to the padded size, cut
            // the 42 dp border off each side, scale to bitmapWidth x bitmapHeight, then merge with
            // the unpadded copy. With a 100 px border, 800x600 is scaled to 1000x800 and cropped
            // at 100,100 back to 800x600. The result replaces pickedBitmap, so Save uses it.
            case R.id.save_image_btn:
                finalBitmap = editView.getFinalBitmap();
                int padding = BitmapUtils.dpToPx(Custom.this, 42);
                finalBitmap = BitmapUtils.scaleBitmap(finalBitmap,
                        bitmapWidth + padding + padding,
                        bitmapHeight + padding + padding);
                finalBitmap = Bitmap.createBitmap(finalBitmap, padding, padding,
                        finalBitmap.getWidth() - padding * 2, finalBitmap.getHeight() - padding * 2);
                finalBitmap = Bitmap.createScaledBitmap(finalBitmap, bitmapWidth, bitmapHeight, true);
                Bitmap finalBmp = BitmapUtils.combine(sourceCopy, finalBitmap);
                finalBitmap=finalBmp;
                pickedBitmap=finalBmp;
                placeHolderImage.setImageBitmap(finalBmp);

                eraserLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                inEraserMode=false;

                break;

            case R.id.auto_btn:
            case R.id.auto_btn_lay:
            case R.id.auto_btn_rel:

                selectTool(R.id.auto_btn_lay);
                editView.setEditable(true);
                // Each drawing tool clears mainRel's touch listener so touches reach the editor;
                // only zoom installs ZoomTouchListener.
                mainRel.setOnTouchListener(null);
                editView.setMode(StickerEditView.MODE_AUTO);
                editView.invalidate();
                break;

            case R.id.erase_btn:
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
                selectTool(R.id.erase_btn_lay);

                editView.setEditable(true);
                mainRel.setOnTouchListener(null);
                editView.setMode(StickerEditView.MODE_ERASE);
                editView.invalidate();

                break;


            case R.id.restore_btn:
            case R.id.restore_btn_lay:
            case R.id.restore_btn_rel:
                selectTool(R.id.restore_btn_lay);
                editView.setEditable(true);
                mainRel.setOnTouchListener(null);
                editView.setMode(StickerEditView.MODE_RESTORE);
                editView.invalidate();

                break;

            case R.id.lasso_btn:
            case R.id.lasso_btn_lay:
            case R.id.lasso_btn_rel:
                // Lasso also shows the offset seek layout before it selects the tool.
                offsetSeekbarLay.setVisibility(View.VISIBLE);


            selectTool(R.id.lasso_btn_lay);


            editView.setEditable(true);
            mainRel.setOnTouchListener(null);
            editView.setMode(StickerEditView.MODE_LASSO);
            editView.invalidate();
            break;
            case R.id.zoom_btn:
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:

                editView.setEditable(false);
                mainRel.setOnTouchListener(new ZoomTouchListener());
                selectTool(R.id.zoom_btn_lay);
                editView.setMode(StickerEditView.MODE_NONE);
                editView.invalidate();
                break;

            case R.id.btn_bg:
                onBackgroundClick();
                break;


            // The two cut-side buttons set the editor's inside flag to true or false and reveal
            // the offset bar.
            case R.id.inside_cut_lay:
                offsetSeekbarLay.setVisibility(View.VISIBLE);
                editView.setInside(true);
                insideCutLay.clearAnimation();
                outsideCutLay.clearAnimation();
                break;

            case R.id.outside_cut_lay:
                offsetSeekbarLay.setVisibility(View.VISIBLE);
                editView.setInside(false);
                insideCutLay.clearAnimation();
                outsideCutLay.clearAnimation();
        }
    }


    /**
     * Handles the picker result, whose path extra names the chosen file. Images taller than 1280
     * and wider than 960 are decoded again with inSampleSize 4, a quarter of each side, so
     * 4000x3000 becomes 1000x750. A 2000x900 image stays full size because both limits must be
     * exceeded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When an Image is picked
        if (requestCode == 1 && resultCode == RESULT_OK)
        {

            // Get the Image from data
            String path = data.getStringExtra("path");
            System.out.println("<><> "+path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;


            // reSize the bitmap
            if (path != null){
                // Full decode first, only to read the dimensions.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                if (height > 1280 && width > 960){
                    bitmap = BitmapFactory.decodeFile(path, options);
                    pickedBitmap = bitmap;
                    placeHolderImage.setImageBitmap(bitmap);
                }else {
                    pickedBitmap  = bitmap;
                    placeHolderImage.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * In eraser mode, back leaves the editor without applying its changes and shows the image
     * layout; otherwise the activity handles back normally.
     */
    @Override
    public void onBackPressed() {
        if (!inEraserMode) {
            super.onBackPressed();
        } else {
            eraserLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            inEraserMode=false;
        }
    }
}
