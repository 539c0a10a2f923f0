/*
 * Bitmap helpers for the editor: resizing to a fixed size or within bounds, converting dp to
 * pixels, and merging an edited copy's transparency into the original's colours.
 */
package app.sticker.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    public static Bitmap loadResourceBitmap(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Scales to exactly width x height without keeping the ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap scaled to fit within maxWidth x maxHeight, keeping its ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio makes the limiting side fit: 400x200 into 512x512 gives min(1.28,
        // 2.56) = 1.28, so 512x256.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Math.max keeps each side at least 1 pixel when a very thin image would round down to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.75, 48 dp gives round(132.0) = 132 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The original's pixels where the edited bitmap (of the same size) keeps them, transparent elsewhere. */
    public static Bitmap combine(Bitmap original, Bitmap edited) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        int[] kept = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        edited.getPixels(kept, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift yields alpha 0..255, and the lower of the two wins, so a pixel
            // the edit erased (alpha 0) becomes transparent while its RGB still comes from the
            // original.
            int alpha = Math.min(pixels[i] >>> 24, kept[i] >>> 24);
            pixels[i] = (alpha << 24) | (pixels[i] & 0xFFFFFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
