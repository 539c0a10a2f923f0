/*
 * Runs Entry against a local PacksServer over a temporary folder to check the Online tab. It
 * covers listing the server's packs, downloading one into the store, and the failures when the
 * network is off, the pack has vanished or content.json cannot be parsed. Each test gets a fresh
 * server holding one three-sticker pack, cats. The server URL goes through the packs.server system
 * property, which TestSupport.startEntry leaves alone once set.
 */
package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.PacksServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerStickersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PacksServer server;

    @Before
    public void startServer() throws Exception {
        TestSupport.makePack(folder.getRoot(), "cats", 3);
        server = new PacksServer(folder.getRoot());
        // Set before Entry starts, so the first list request goes to this server.
        System.setProperty("packs.server", server.indexUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listsThePacksAndInstallsTheDownloadedOne() throws Exception {
        Entry entry = TestSupport.startEntry();
        View tile = firstTile(entry);
        // The tile's title comes from the server's pack.properties, name=Pack cats.
        assertEquals("Pack cats", ((android.widget.TextView) tile.findViewById(R.id.pack_name)).getText().toString());

        tile.findViewById(R.id.action_icon).performClick();
        RecyclerView downloaded = entry.findViewById(R.id.sticker_pack_list);
        // After the download the pager moves to Downloaded, and that list gains the pack.
        TestSupport.waitUntil(() -> entry.pager.getCurrentItem() == 1 && downloaded.getAdapter().getItemCount() == 1);

        File store = StickerPackReader.storeDir(entry);
        JSONArray packs = StickerPackReader.readContent(entry).getJSONArray("sticker_packs");
        // The new pack is appended, so it comes last, after custom_stickers.
        JSONObject pack = packs.getJSONObject(packs.length() - 1);
        assertEquals("cats", pack.getString("identifier"));
        // Sorted first, so only the set of stickers is checked, not their order in content.json.
        assertEquals("[{\"image_file\":\"1.webp\"},{\"image_file\":\"2.webp\"},{\"image_file\":\"3.webp\"}]",
                sorted(pack.getJSONArray("stickers")));
        assertTrue(new File(store, "cats/icon.png").isFile());
        // The downloaded archive is not left in the store.
        assertFalse(new File(store, "cats.zip").exists());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.done_icon).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.action_icon).getVisibility());
    }

    @Test
    public void withNoNetworkShowsTheErrorAndATapTriesAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the same network can be put back after the first start.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Entry entry = TestSupport.startEntry();
        View error = entry.findViewById(R.id.errorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Tapping the error layout tries the list again now that the network is back.
        error.performClick();
        RecyclerView list = entry.findViewById(R.id.sticker_list);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aPackGoneFromTheServerIsNotInstalled() throws Exception {
        Entry entry = TestSupport.startEntry();
        View tile = firstTile(entry);
        // Files first: File.delete does not remove a directory that still has entries.
        for (File file : new File(folder.getRoot(), "cats").listFiles()) {
            file.delete();
        }
        new File(folder.getRoot(), "cats").delete();

        tile.findViewById(R.id.action_icon).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A vanished pack ends with the network toast, no folder in the store, the action icon
        // back, and content.json still holding only custom_stickers.
        assertEquals("Check internet Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StickerPackReader.storeDir(entry), "cats").exists());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.action_icon).getVisibility());
        assertEquals(1, StickerPackReader.readContent(entry).getJSONArray("sticker_packs").length());
    }

    @Test
    public void aCatalogThatCannotBeReadFailsTheInstall() throws Exception {
        Entry entry = TestSupport.startEntry();
        View tile = firstTile(entry);
        // The store's content.json is cut short so it no longer parses.
        java.nio.file.Files.write(new File(StickerPackReader.storeDir(entry), "content.json").toPath(), "{\"sticker_packs\": [".getBytes());

        tile.findViewById(R.id.action_icon).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text is matched exactly as the app shows it.
        assertEquals("Something want wrong. try again later!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.action_icon).getVisibility());
    }

    @Test
    public void aServerWithNoPacksStopsTheProgressBar() throws Exception {
        // Replaced with a server over an empty folder, and the property is reset to the new URL.
        server.stop();
        server = new PacksServer(folder.newFolder("none"));
        System.setProperty("packs.server", server.indexUrl());
        Entry entry = TestSupport.startEntry();

        // The progress bar must still hide when the list comes back empty.
        TestSupport.waitUntil(() -> entry.findViewById(R.id.mProgrss_bar).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) entry.findViewById(R.id.sticker_list)).getAdapter().getItemCount());
    }

    /** The Online tab's first pack tile, once the list has come. */
    private static View firstTile(Entry entry) {
        RecyclerView list = entry.findViewById(R.id.sticker_list);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Each object becomes text and is sorted as a string, e.g. {"image_file":"1.webp"} before
     * {"image_file":"2.webp"}; with ten or more stickers, 10.webp would sort before 2.webp.
     */
    private static String sorted(JSONArray stickers) throws Exception {
        java.util.List<String> files = new java.util.ArrayList<>();
        for (int i = 0; i < stickers.length(); i++) {
            files.add(stickers.getJSONObject(i).toString());
        }
        java.util.Collections.sort(files);
        return "[" + String.join(",", files) + "]";
    }
}
