/*
 * Answers content queries from the packs in content.json, which is read lazily through
 * StickerPackReader and held in memory until refreshStickerPacks reloads it. Metadata and sticker
 * URIs become MatrixCursor rows built from the JSON. File URIs open a read-only descriptor on a
 * file in the sticker store, and write calls throw. Query and refresh share the instance lock, so
 * a query never sees a half-replaced document.
 */
package com.draridex.stickersforwhatsapp.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves the packs of content.json to WhatsApp: their metadata, their sticker lists and the
 * sticker and tray files of .stickers/identifier/.
 */
public class StickerContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.draridex.stickersforwhatsapp.stickercontentprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String STICKER_FILE_NAME = "sticker_file_name";

    /**
     * Column order is the contract: each row added in query lists its values in exactly this
     * order.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {STICKER_FILE_NAME, "sticker_emoji"};

    private static final int METADATA = 1;
    private static final int METADATA_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKER_FILE = 4;
    /**
     * * matches a single path segment, so a sticker file URI has the form
     * stickers_asset/identifier/file.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKER_FILE);
    }

    /**
     * Set in onCreate, so getInstance returns null until the system has created the provider.
     */
    private static StickerContentProvider instance;
    private JSONObject content;

    public static StickerContentProvider getInstance() {
        return instance;
    }

    @Override
    public boolean onCreate() {
        instance = this;
        return true;
    }

    /** Reads content.json again, after a pack was downloaded or a sticker made. */
    public synchronized void refreshStickerPacks() {
        try {
            content = StickerPackReader.readContent(getContext());
        } catch (IOException | JSONException e) {
            Log.e("StickerContentProvider", "cannot read content.json", e);
            // A failed read leaves content null, so the next query tries the file again.
            content = null;
        }
    }

    private synchronized JSONArray packs() {
        if (content == null) {
            refreshStickerPacks();
        }
        // While content.json stays unreadable, queries return empty cursors instead of failing.
        return content == null ? new JSONArray() : content.optJSONArray("sticker_packs");
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Sticker-file URIs are served by openAssetFile, so query rejects them along with unknown
        // URIs.
        if (match != METADATA && match != METADATA_PACK && match != STICKERS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The metadata URI lists every pack; metadata/id and stickers/id keep only the pack whose
        // identifier equals the last segment.
        String identifier = match == METADATA ? null : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(match == STICKERS ? STICKER_COLUMNS : PACK_COLUMNS);
        JSONArray packs = packs();
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.optJSONObject(i);
            if (identifier != null && !identifier.equals(pack.optString("identifier"))) {
                continue;
            }
            if (match == STICKERS) {
                JSONArray stickers = pack.optJSONArray("stickers");
                for (int j = 0; stickers != null && j < stickers.length(); j++) {
                    // The emoji column is always an empty string.
                    cursor.addRow(new Object[]{stickers.optJSONObject(j).optString("image_file"), ""});
                }
            } else {
                // The store links come from the top level of content.json and the rest from the
                // pack. image_data_version defaults to "1", avoid_cache fills
                // whatsapp_will_not_cache_stickers, and booleans are sent as 1 or 0.
                cursor.addRow(new Object[]{pack.optString("identifier"), pack.optString("name"),
                        pack.optString("publisher"), pack.optString("tray_image_file"),
                        content.optString("android_play_store_link"), content.optString("ios_app_store_link"),
                        pack.optString("publisher_email"), pack.optString("publisher_website"),
                        pack.optString("privacy_policy_website"), pack.optString("license_agreement_website"),
                        pack.optString("image_data_version", "1"), pack.optBoolean("avoid_cache") ? 1 : 0,
                        pack.optBoolean("animated_sticker_pack") ? 1 : 0});
            }
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKER_FILE) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // The segments are stickers_asset, then the pack identifier, then the file name.
        List<String> segments = uri.getPathSegments();
        File store = StickerPackReader.storeDir(getContext());
        File file = new File(new File(store, segments.get(1)), segments.get(2));
        // Normalizing resolves any .. segments first, so a file that ends up outside the store
        // directory is refused.
        if (!file.toPath().normalize().startsWith(store.toPath().normalize())) {
            throw new FileNotFoundException("Outside the sticker store: " + uri);
        }
        // UNKNOWN_LENGTH exposes the whole file from offset 0.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                // Lists get directory types and a single pack the item type, following Android's
                // cursor MIME convention.
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKER_FILE:
                // Files are typed by extension: .png as PNG, anything else as WebP.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("sticker packs are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("sticker packs are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("sticker packs are read-only");
    }
}
