/*
 * Drives Entry under Robolectric to check how the app lays out its sticker store and its tabs.
 * Each test starts through TestSupport.startEntry, which wipes the store, grants storage and idles
 * the main looper. The tests then read content.json and the pack folders through
 * StickerPackReader. They cover the first start, a later start over an existing store, and a tab
 * asking for storage again once it is denied.
 */
package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Classes.PackCatalog;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void firstStartLaysOutTheStoreAndShowsThreeTabs() throws Exception {
        // After the permission is granted, the pager has three pages with Downloaded at index 1,
        // and content.json holds only the custom_stickers pack with no stickers yet.
        Entry entry = TestSupport.startEntry();

        assertEquals(3, entry.pager.getAdapter().getCount());
        assertEquals("Downloaded", entry.pager.getAdapter().getPageTitle(1));
        File store = StickerPackReader.storeDir(entry);
        JSONArray packs = StickerPackReader.readContent(entry).getJSONArray("sticker_packs");
        assertEquals(1, packs.length());
        assertEquals("custom_stickers", packs.getJSONObject(0).getString("identifier"));
        assertEquals(0, packs.getJSONObject(0).getJSONArray("stickers").length());
        // A separate list, so custom_stickers is checked beside every catalog identifier without
        // changing what PackCatalog returns.
        List<String> folders = new ArrayList<>(PackCatalog.identifiers());
        folders.add("custom_stickers");
        for (String identifier : folders) {
            assertTrue(identifier, new File(store, identifier + "/icon.png").isFile());
        }
        View empty = entry.findViewById(R.id.empty_layout);
        // Polled rather than asserted at once: waitUntil idles the main looper for up to 15
        // seconds until the empty layout shows.
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLaterStartKeepsTheStoreThatIsThere() throws Exception {
        Entry entry = TestSupport.startEntry();
        File content = new File(StickerPackReader.storeDir(entry), "content.json");
        // Marks content.json with a value no layout writes and cuts a catalog icon to one byte;
        // writing into custom_pack_1 only works because the first start made that folder.
        String mine = StickerPackReader.readContent(entry).put("android_play_store_link", "mine").toString();
        Files.write(content.toPath(), mine.getBytes());
        File icon = new File(StickerPackReader.storeDir(entry), "custom_pack_1/icon.png");
        Files.write(icon.toPath(), new byte[]{1});

        // Built directly, not through startEntry, so the store is not wiped and storage stays
        // granted; both files must come through byte for byte.
        Robolectric.buildActivity(Entry.class).setup();

        assertEquals(mine, new String(Files.readAllBytes(content.toPath())));
        assertEquals(1, icon.length());
    }

    @Test
    public void aTabComingBackAfterStorageWasTakenAwayAsksForItAgain() throws Exception {
        TestSupport.startEntry();
        String[] storage = TestSupport.grantStorage();
        for (int tab : new int[] {1, 2}) {
            // Granted again on each pass because the pass before ended with storage denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            ActivityController<Entry> controller = Robolectric.buildActivity(Entry.class).setup();
            controller.get().pager.setCurrentItem(tab);
            TestSupport.idle();
            // the user takes storage away in the settings and comes back to the tab
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
            // recreate builds a new activity, so the request read next is the one made on coming
            // back without storage.
            controller.recreate();
            assertEquals(PermissionHelper.REQUEST_CODE, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        }
    }
}
