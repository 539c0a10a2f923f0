/*
 * Lists a pack's sticker file names by querying the app's content provider at the path
 * stickers/identifier, one name per cursor row.
 */
package com.draridex.stickersforwhatsapp.Classes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.draridex.stickersforwhatsapp.ContentProvider.StickerContentProvider;

import java.util.ArrayList;

/**
 * Reads the stickers of a pack through the content provider, as WhatsApp reads them.
 */
public class StickerLoader {

    public static ArrayList<String> loadStickers(Context context, String identifier) {
        ArrayList<String> stickers = new ArrayList<>();
        Uri uri = StickerContentProvider.AUTHORITY_URI.buildUpon().appendPath("stickers").appendPath(identifier).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor leaves the list empty, and try-with-resources skips closing a null
            // resource.
            while (cursor != null && cursor.moveToNext()) {
                // getColumnIndexOrThrow throws if the provider's rows lack the file-name column.
                stickers.add(cursor.getString(cursor.getColumnIndexOrThrow(StickerContentProvider.STICKER_FILE_NAME)));
            }
        }
        return stickers;
    }
}
