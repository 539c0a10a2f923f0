/*
 * A pack record built from one JSON object of the store's sticker_packs array, or rebuilt from a
 * Parcel so it can travel between activities as an extra. Its fields are public, and the sticker
 * list holds only each sticker's image file name, relative to the pack's folder.
 */
package com.draridex.stickersforwhatsapp.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as content.json holds it: its folder is .stickers/identifier/.
 */
public class StickerItem implements Parcelable {
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    private List<String> stickers = new ArrayList<>();

    /**
     * Throws JSONException when any of these keys, or any sticker's image_file, is missing.
     */
    public StickerItem(JSONObject pack) throws JSONException {
        identifier = pack.getString("identifier");
        name = pack.getString("name");
        publisher = pack.getString("publisher");
        trayImageFile = pack.getString("tray_image_file");
        JSONArray files = pack.getJSONArray("stickers");
        for (int i = 0; i < files.length(); i++) {
            // Only image_file is kept from each sticker entry, and any other keys are dropped.
            stickers.add(files.getJSONObject(i).getString("image_file"));
        }
    }

    private StickerItem(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        // Reads into the list the field initializer created, in the same order writeToParcel
        // writes the fields, and the two must stay in step.
        in.readStringList(stickers);
    }

    /** The file names of the pack's stickers. */
    public List<String> getStickers() {
        // Returns the list itself, so a caller's changes change this pack.
        return stickers;
    }

    public void setStickers(List<String> stickers) {
        this.stickers = stickers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeStringList(stickers);
    }

    public static final Creator<StickerItem> CREATOR = new Creator<StickerItem>() {
        @Override
        public StickerItem createFromParcel(Parcel in) {
            return new StickerItem(in);
        }

        @Override
        public StickerItem[] newArray(int size) {
            return new StickerItem[size];
        }
    };
}
