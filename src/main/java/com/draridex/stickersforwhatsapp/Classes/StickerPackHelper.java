/*
 * Checks a pack in the store before it is offered: its sticker count, and that the tray image and
 * every sticker file exist and stay under a size limit. The first rule broken throws
 * IllegalStateException with a message, and success returns nothing.
 */
package com.draridex.stickersforwhatsapp.Classes;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Checks a pack against WhatsApp's rules before it is offered.
 */
public class StickerPackHelper {
    private static final int MIN_STICKERS = 3;
    private static final int MAX_STICKERS = 30;
    /**
     * 100 KB is 102400 bytes, so a sticker file of 102401 bytes fails.
     */
    private static final long MAX_STICKER_BYTES = 100 * 1024;
    private static final long MAX_TRAY_BYTES = 50 * 1024;

    public static void prepare(Context context, StickerItem pack) {
        List<String> stickers = pack.getStickers();
        // Counts from 3 to 30 inclusive pass, while 2 or 31 throw.
        if (stickers.size() < MIN_STICKERS || stickers.size() > MAX_STICKERS) {
            throw new IllegalStateException("sticker pack " + pack.identifier + " has " + stickers.size()
                    + " stickers, it must have " + MIN_STICKERS + " to " + MAX_STICKERS);
        }
        File folder = new File(StickerPackReader.storeDir(context), pack.identifier);
        checkFile(new File(folder, pack.trayImageFile), MAX_TRAY_BYTES, "tray image");
        for (String sticker : stickers) {
            checkFile(new File(folder, sticker), MAX_STICKER_BYTES, "sticker");
        }
    }

    private static void checkFile(File file, long maxBytes, String what) {
        if (!file.isFile()) {
            throw new IllegalStateException(what + " " + file + " is missing");
        }
        if (file.length() > maxBytes) {
            // maxBytes / 1024 gives the limit in KB for the message, for example 50 for the tray
            // image.
            throw new IllegalStateException(what + " " + file + " is over " + maxBytes / 1024 + " KB");
        }
    }
}
