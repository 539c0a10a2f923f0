package com.draridex.stickersforwhatsapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ProgressBar;

import com.draridex.stickersforwhatsapp.Activity.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.PacksServer;

/**
 * The README's start: the packs server over a folder of packs (-Dpacks.dir, stubs/packs by default)
 * on 127.0.0.1, the app pointed at it, Entry started under Robolectric as the device, and a picture
 * of its first screen saved under target/. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Packs come from -Dpacks.dir, or stubs/packs when that is not set.
        PacksServer server = new PacksServer(new File(System.getProperty("packs.dir", "stubs/packs")));
        // Set before startEntry so the app points at this server and not the refused default.
        System.setProperty("packs.server", server.indexUrl());
        try {
            Entry entry = TestSupport.startEntry();
            ProgressBar loading = entry.findViewById(R.id.mProgrss_bar);
            // The progress bar hides once the pack list has come.
            TestSupport.waitUntil(() -> loading.getVisibility() == View.GONE);
            // Gives threads still running a second to post to the main looper, which idle then
            // runs before the picture is taken.
            Thread.sleep(1000);
            TestSupport.idle();

            // The decor view draws the whole window, action bar included.
            View screen = entry.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/start.png").getAbsoluteFile();
            TestSupport.save(picture, Bitmap.CompressFormat.PNG, file);
            System.out.println("First screen of Stickers for WhatsApp saved to " + file);
        } finally {
            // Stops the server even when the test fails, so its port is freed.
            server.stop();
        }
    }
}
