/*
 * Robolectric tests of the sticker maker. A picture goes in through the real picker chain of
 * activities, and a save writes a 512-pixel WebP into the first own pack with room and updates
 * that pack's list in content.json. Saving or editing without a picture, or saving with every own
 * pack full, is refused with a toast. openWithPicture drives the activities by hand, taking each
 * started intent and feeding the results back.
 */
package com.draridex.stickersforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.draridex.stickersforwhatsapp.Activity.Custom;
import com.draridex.stickersforwhatsapp.Activity.Entry;
import com.draridex.stickersforwhatsapp.Activity.ImagePickActivity;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics give BitmapFactory and Bitmap real pixels, which the size and colour checks
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomTest {

    /** Opens the sticker maker and picks a picture through ImagePickActivity and the system's picker. */
    static Custom openWithPicture(Bitmap picture) throws Exception {
        Custom custom = Robolectric.buildActivity(Custom.class).setup().get();
        File photo = new File(custom.getFilesDir(), "photo.png");
        TestSupport.save(picture, Bitmap.CompressFormat.PNG, photo);

        custom.findViewById(R.id.addImage).performClick();
        // Custom starts ImagePickActivity for a result, and the test builds that activity from the
        // same intent.
        Intent pick = shadowOf(custom).getNextStartedActivityForResult().intent;
        ImagePickActivity picker = Robolectric.buildActivity(ImagePickActivity.class, pick).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        // Answers the picker's request with the saved PNG's file Uri, as if the user had chosen
        // it.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // The picker's result code and data go back to Custom, completing the round trip.
        shadowOf(custom).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle();
        return custom;
    }

    private static void saveSticker() throws Exception {
        Custom custom = openWithPicture(TestSupport.picture(200, Color.RED));
        custom.findViewById(R.id.save).performClick();
        // Finishing shows that the save went through.
        assertTrue(custom.isFinishing());
    }

    private static JSONObject pack(Entry entry, String identifier) throws Exception {
        JSONArray packs = StickerPackReader.readContent(entry).getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.getJSONObject(i).getString("identifier").equals(identifier)) {
                return packs.getJSONObject(i);
            }
        }
        // A missing pack fails the test with its identifier in the message.
        throw new AssertionError(identifier + " is not in content.json");
    }

    @Test
    public void twoSavesMakeTwoStickersOfTheFirstOwnPack() throws Exception {
        Entry entry = TestSupport.startEntry();
        File folder = new File(StickerPackReader.storeDir(entry), "custom_pack_1");

        saveSticker();
        File first = new File(folder, "1_custom.webp");
        Bitmap sticker = BitmapFactory.decodeFile(first.getPath());
        assertEquals(512, sticker.getWidth());
        assertEquals(512, sticker.getHeight());
        // Besides being 512×512, the file must stay under 100 KiB; the centre check allows lossy
        // colour shifts, with red above 200 and green below 60.
        assertTrue(first.length() < 100 * 1024);
        int middle = sticker.getPixel(256, 256);
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60);
        // After one save the list still holds three entries: the new sticker, then
        // 1_custom_icon.webp and 2_custom_icon.webp.
        assertEquals("[{\"image_file\":\"1_custom.webp\"},{\"image_file\":\"1_custom_icon.webp\"},"
                + "{\"image_file\":\"2_custom_icon.webp\"}]", pack(entry, "custom_pack_1").getJSONArray("stickers").toString());

        saveSticker();
        assertTrue(new File(folder, "2_custom.webp").isFile());
        // The second sticker takes the place of 1_custom_icon.webp, whose file is removed, so the
        // list stays at three entries.
        assertFalse(new File(folder, "1_custom_icon.webp").exists());
        assertEquals("[{\"image_file\":\"1_custom.webp\"},{\"image_file\":\"2_custom.webp\"},"
                + "{\"image_file\":\"2_custom_icon.webp\"}]", pack(entry, "custom_pack_1").getJSONArray("stickers").toString());

        RecyclerView own = entry.findViewById(R.id.custom_recycler_view);
        // Waits until the own-pack grid reports two items, then checks that the empty layout is
        // hidden.
        TestSupport.waitUntil(() -> own.getAdapter().getItemCount() == 2);
        assertEquals(android.view.View.GONE, entry.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void aFullOwnPackSendsTheStickerToTheNext() throws Exception {
        Entry entry = TestSupport.startEntry();
        File full = new File(StickerPackReader.storeDir(entry), "custom_pack_1");
        // Pack 1 starts with one file, so thirty more make 31 and the next save goes to pack 2.
        for (int i = 1; i <= 30; i++) {
            new File(full, i + "_custom.webp").createNewFile();
        }

        saveSticker();

        assertTrue(new File(StickerPackReader.storeDir(entry), "custom_pack_2/1_custom.webp").isFile());
        assertEquals(3, pack(entry, "custom_pack_2").getJSONArray("stickers").length());

        // with every own pack full, nothing is written
        for (int n = 2; n <= 5; n++) {
            File pack = new File(StickerPackReader.storeDir(entry), "custom_pack_" + n);
            // Adds files until each folder holds 31 entries, counting what is already there.
            for (int i = 1; pack.list().length < 31; i++) {
                new File(pack, i + "_full.webp").createNewFile();
            }
        }
        Custom custom = openWithPicture(TestSupport.picture(200, Color.RED));
        custom.findViewById(R.id.save).performClick();
        assertEquals("All your sticker packs are full", ShadowToast.getTextOfLatestToast());
        // Pack 1 still has 31 entries, so the refused save wrote nothing there.
        assertEquals(31, full.list().length);
    }

    @Test
    public void saveAndEditNeedAPicture() throws Exception {
        Entry entry = TestSupport.startEntry();
        Custom custom = Robolectric.buildActivity(Custom.class).setup().get();

        custom.findViewById(R.id.save).performClick();
        assertEquals("Please select image First", ShadowToast.getTextOfLatestToast());
        assertFalse(custom.isFinishing());
        // The first own pack keeps its single starting file.
        assertEquals(1, new File(StickerPackReader.storeDir(entry), "custom_pack_1").list().length);

        custom.findViewById(R.id.backgroundErase).performClick();
        assertEquals("Please select image for edit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageTheMakerAsksForIt() {
        Custom custom = Robolectric.buildActivity(Custom.class).setup().get();
        // Built without startEntry, the maker requests permission with
        // PermissionHelper.REQUEST_CODE as soon as it is set up.
        assertEquals(PermissionHelper.REQUEST_CODE, shadowOf(custom).getLastRequestedPermission().requestCode);
    }
}
