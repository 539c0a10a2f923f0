package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Classes.PackCatalog;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void firstStartLaysOutTheStoreAndShowsThreeTabs() throws Exception {
        Entry entry = TestSupport.startEntry();

        assertEquals(3, entry.pager.getAdapter().getCount());
        assertEquals("Downloaded", entry.pager.getAdapter().getPageTitle(1));
        File store = StickerPackReader.storeDir(entry);
        JSONArray packs = StickerPackReader.readContent(entry).getJSONArray("sticker_packs");
        assertEquals(1, packs.length());
        assertEquals("custom_stickers", packs.getJSONObject(0).getString("identifier"));
        assertEquals(0, packs.getJSONObject(0).getJSONArray("stickers").length());
        List<String> folders = new ArrayList<>(PackCatalog.identifiers());
        folders.add("custom_stickers");
        for (String identifier : folders) {
            assertTrue(identifier, new File(store, identifier + "/icon.png").isFile());
        }
        View empty = entry.findViewById(R.id.empty_layout);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void startKeepsTheStoreThatIsThere() throws Exception {
        File store = StickerPackReader.storeDir(RuntimeEnvironment.getApplication());
        store.mkdirs();
        String content = new JSONObject().put("sticker_packs", new JSONArray()
                .put(new JSONObject().put("identifier", "custom_stickers").put("name", "Mine")
                        .put("publisher", "me").put("tray_image_file", "icon.png").put("stickers", new JSONArray())))
                .toString();
        Files.write(new File(store, "content.json").toPath(), content.getBytes());

        TestSupport.startEntry();

        assertEquals(content, new String(Files.readAllBytes(new File(store, "content.json").toPath())));
    }
}
