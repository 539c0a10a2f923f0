/*
 * Checks installed packs end to end: the Downloaded and own-sticker tabs of Entry, the details
 * screen, the content provider answering pack queries, and the rules StickerPackHelper.prepare
 * enforces. installPack writes a pack into the store as a download leaves it (a folder plus a
 * content.json entry) and refreshes the Downloaded list. The provider test then reads the same
 * files back through ContentResolver URIs built from AUTHORITY.
 */
package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.draridex.stickersforwhatsapp.Activity.Custom;
import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Activity.StickerPackDetails;
import com.draridex.stickersforwhatsapp.Classes.StickerItem;
import com.draridex.stickersforwhatsapp.Classes.StickerPackHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import app.sticker.ui.FolderStickersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PacksTest {
    /**
     * The prefix of every provider URI queried below; the path after it picks metadata, stickers
     * or a single sticker file.
     */
    private static final String AUTHORITY = "content://com.draridex.stickersforwhatsapp.stickercontentprovider/";

    /** A pack put in the store as the downloader puts it, then the Downloaded tab refreshed. */
    private static RecyclerView installPack(Entry entry, String identifier) throws Exception {
        // Stickers are named 1.webp to 3.webp both on disk and in content.json, and the name is
        // "Pack " plus the identifier, which the tests match against.
        File store = StickerPackReader.storeDir(entry);
        TestSupport.makePack(store, identifier, 3);
        JSONObject content = StickerPackReader.readContent(entry);
        JSONArray stickers = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            stickers.put(new JSONObject().put("image_file", i + ".webp"));
        }
        content.getJSONArray("sticker_packs").put(new JSONObject().put("identifier", identifier)
                .put("name", "Pack " + identifier).put("publisher", "Tester").put("tray_image_file", "icon.png")
                .put("stickers", stickers));
        Files.write(new File(store, "content.json").toPath(), content.toString().getBytes());
        FolderStickersFragment.getInstance().refreshPacks();
        RecyclerView list = entry.findViewById(R.id.sticker_pack_list);
        // Waits up to 15 seconds for the first row to be bound.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    @Test
    public void downloadedPackOpensItsDetailsAndGoesToWhatsApp() throws Exception {
        Entry entry = TestSupport.startEntry();
        RecyclerView list = installPack(entry, "cats");
        // One row, although content.json now holds two packs: the empty custom_stickers pack is
        // not among them.
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(entry).getNextStartedActivity();
        // The details screen is built from the very intent the row started.
        StickerPackDetails activity = Robolectric.buildActivity(StickerPackDetails.class, details).setup().get();
        assertEquals("Pack cats", ((TextView) activity.findViewById(R.id.pack_name)).getText().toString());
        assertEquals("Tester", ((TextView) activity.findViewById(R.id.pack_publisher)).getText().toString());
        assertEquals(3, ((GridLayout) activity.findViewById(R.id.sticker_grid)).getChildCount());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The action icon sends the enable intent carrying the pack id, its name and the authority
        // the provider is registered under.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_icon).performClick();
        Intent whatsapp = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", whatsapp.getAction());
        assertEquals("cats", whatsapp.getStringExtra("sticker_pack_id"));
        assertEquals("Pack cats", whatsapp.getStringExtra("sticker_pack_name"));
        assertEquals("com.draridex.stickersforwhatsapp.stickercontentprovider", whatsapp.getStringExtra("sticker_pack_authority"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no WhatsApp installed
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_icon).performClick();
        // With activity checking on, a start that nothing resolves fails, and the app must answer
        // with its error toast.
        assertEquals(entry.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownTabOpensTheStickerMakerFromItsFirstTile() throws Exception {
        Entry entry = TestSupport.startEntry();
        RecyclerView list = entry.findViewById(R.id.custom_recycler_view);
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // A fresh store shows one tile on the own tab; it and the empty layout's add button both
        // open Custom.
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Custom.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        entry.findViewById(R.id.add_image_empty).performClick();
        assertEquals(Custom.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void providerServesThePacksAsWhatsAppReadsThem() throws Exception {
        Entry entry = TestSupport.startEntry();
        installPack(entry, "cats");
        ContentResolver resolver = entry.getContentResolver();

        try (Cursor all = resolver.query(Uri.parse(AUTHORITY + "metadata"), null, null, null, null)) {
            // Two rows: custom_stickers, laid out at first start, and cats.
            assertEquals(2, all.getCount());
        }
        try (Cursor one = resolver.query(Uri.parse(AUTHORITY + "metadata/cats"), null, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertEquals(1, one.getCount());
            assertEquals("Pack cats", one.getString(one.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("icon.png", one.getString(one.getColumnIndexOrThrow("sticker_pack_icon")));
        }
        try (Cursor stickers = resolver.query(Uri.parse(AUTHORITY + "stickers/cats"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
        }
        File sticker = new File(StickerPackReader.storeDir(entry), "cats/2.webp");
        // Sticker files are served by folder and file name, and the bytes must match the file in
        // the store.
        try (InputStream in = resolver.openInputStream(Uri.parse(AUTHORITY + "stickers_asset/cats/2.webp"))) {
            assertArrayEquals(Files.readAllBytes(sticker.toPath()), in.readAllBytes());
        }
        try {
            // A path the provider does not match must throw IllegalArgumentException, not return
            // an empty cursor.
            resolver.query(Uri.parse(AUTHORITY + "packs"), null, null, null, null);
            fail("unknown URI answered");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void prepareRefusesPacksThatBreakWhatsAppsRules() throws Exception {
        // Runs on the application alone; prepare is handed only a Context and the pack.
        android.content.Context entry = RuntimeEnvironment.getApplication();
        // 31 stickers on disk, one past the upper limit, so both edges can be tried from one
        // folder.
        File folder = TestSupport.makePack(StickerPackReader.storeDir(entry), "cats", 31);
        StickerItem pack = new StickerItem(new JSONObject().put("identifier", "cats").put("name", "Cats")
                .put("publisher", "Tester").put("tray_image_file", "icon.png").put("stickers", new JSONArray()));
        java.util.List<String> files = new java.util.ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            files.add(i + ".webp");
        }

        // 3 and 30 stickers are the two bounds that must pass without throwing.
        pack.setStickers(files.subList(0, 3));
        StickerPackHelper.prepare(entry, pack);
        pack.setStickers(files.subList(0, 30));
        StickerPackHelper.prepare(entry, pack);

        // 2 and 31 both fail the count rule.
        pack.setStickers(files.subList(0, 2));
        assertRefused(entry, pack, "3 to 30");
        pack.setStickers(files);
        assertRefused(entry, pack, "3 to 30");
        pack.setStickers(java.util.Arrays.asList("1.webp", "2.webp", "missing.webp"));
        assertRefused(entry, pack, "missing.webp is missing");
        pack.setStickers(files.subList(0, 3));
        // 102401 bytes, one over 100 KB; the file stays that size for the checks below.
        new RandomAccessFile(new File(folder, "3.webp"), "rw").setLength(100 * 1024 + 1);
        assertRefused(entry, pack, "3.webp is over 100 KB");
        // 51201 bytes, one over 50 KB; the message must name the icon even though 3.webp is still
        // oversized.
        new RandomAccessFile(new File(folder, "icon.png"), "rw").setLength(50 * 1024 + 1);
        assertRefused(entry, pack, "icon.png is over 50 KB");
        // With the icon deleted, the message must name it as missing.
        new File(folder, "icon.png").delete();
        assertRefused(entry, pack, "icon.png is missing");
    }

    /**
     * prepare must throw IllegalStateException with the rule in its message; the actual message is
     * the assertion text, so a wrong refusal shows what was said.
     */
    private static void assertRefused(android.content.Context entry, StickerItem pack, String rule) {
        try {
            StickerPackHelper.prepare(entry, pack);
            fail("accepted, expected: " + rule);
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(rule));
        }
    }
}
