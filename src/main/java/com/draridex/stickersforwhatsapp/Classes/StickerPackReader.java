/*
 * Locates the sticker store in the app-specific Downloads folder on external storage and parses
 * its content.json, either whole or as a list of pack records in file order.
 */
package com.draridex.stickersforwhatsapp.Classes;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Reads the sticker store: .stickers/content.json in the app's download folder.
 */
public class StickerPackReader {

    public static File storeDir(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".stickers");
    }

    public static JSONObject readContent(Context context) throws IOException, JSONException {
        // Reads the whole file, and a missing content.json surfaces as an IOException, so the
        // store must have been laid out first.
        byte[] json = Files.readAllBytes(new File(storeDir(context), "content.json").toPath());
        return new JSONObject(new String(json, StandardCharsets.UTF_8));
    }

    public static ArrayList<StickerItem> readPacks(Context context) throws IOException, JSONException {
        // Throws JSONException when the sticker_packs key is absent or is not an array.
        JSONArray packs = readContent(context).getJSONArray("sticker_packs");
        ArrayList<StickerItem> items = new ArrayList<>();
        for (int i = 0; i < packs.length(); i++) {
            items.add(new StickerItem(packs.getJSONObject(i)));
        }
        return items;
    }
}
