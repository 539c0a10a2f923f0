package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;


import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;
import com.draridex.stickersforwhatsapp.ContentProvider.StickerContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

/** What the tests share: the user starting the app, waiting for its tasks, and pictures and packs on disk. */
public class TestSupport {

    /** Entry started as a new user starts it, on a fresh store: asked for storage, the user allows it. */
    public static Entry startEntry() throws IOException {
        File store = StickerPackReader.storeDir(RuntimeEnvironment.getApplication());
        if (store.exists()) { // Robolectric keeps external files from test to test
            try (Stream<Path> files = Files.walk(store.toPath())) {
                // Reverse order deletes files before the folders that hold them, since Files.walk
                // lists a folder before its contents.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        if (System.getProperty("packs.server") == null) {
            System.setProperty("packs.server", "http://127.0.0.1:9/index.php"); // no packs server: refused
        }
        // a device installs the app's providers when its process starts; Robolectric only on first use
        Robolectric.setupContentProvider(StickerContentProvider.class, StickerContentProvider.AUTHORITY);
        Entry entry = Robolectric.buildActivity(Entry.class).setup().get();
        // The pager gets no adapter until storage is granted.
        assertNull(entry.pager.getAdapter());
        // Both result codes are PERMISSION_GRANTED (0), matching the two permissions just granted.
        entry.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, grantStorage(), new int[]{0, 0});
        idle();
        return entry;
    }

    /** The user allows the storage permissions. */
    public static String[] grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        return permissions;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper runs before each check, so results posted from background threads are
            // applied.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // The 20 ms pause lets the background threads move on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A square picture: a disc of the colour on a white background. */
    public static Bitmap picture(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        // The disc's radius is a quarter of the side: in a 200 picture it is 50, centred at
        // (100,100), so the corners stay white.
        canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);
        return bitmap;
    }

    public static void save(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90; PNG output ignores it.
            bitmap.compress(format, 90, out);
        }
    }

    /** A pack folder as the packs server holds it: icon.png, the stickers and pack.properties. */
    public static File makePack(File packsDir, String identifier, int stickers) throws IOException {
        File folder = new File(packsDir, identifier);
        // A 96×96 PNG icon, then 512×512 WEBP stickers named 1.webp upward.
        save(picture(96, Color.BLUE), Bitmap.CompressFormat.PNG, new File(folder, "icon.png"));
        for (int i = 1; i <= stickers; i++) {
            save(picture(512, Color.RED), Bitmap.CompressFormat.WEBP, new File(folder, i + ".webp"));
        }
        try (OutputStream out = new FileOutputStream(new File(folder, "pack.properties"))) {
            // The tests expect the name "Pack " plus the identifier and the publisher Tester.
            out.write(("name=Pack " + identifier + "\npublisher=Tester\n").getBytes());
        }
        return folder;
    }
}
