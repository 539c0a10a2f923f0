package com.draridex.stickersforwhatsapp.Classes;

import java.util.Arrays;
import java.util.List;

/**
 * The user's own sticker packs, in the order the sticker maker fills them.
 */
public class PackCatalog {
    private static final List<String> IDENTIFIERS = Arrays.asList(
            "custom_pack_1", "custom_pack_2", "custom_pack_3", "custom_pack_4", "custom_pack_5");
    private static final List<String> NAMES = Arrays.asList(
            "My Stickers 1", "My Stickers 2", "My Stickers 3", "My Stickers 4", "My Stickers 5");

    public static List<String> identifiers() {
        return IDENTIFIERS;
    }

    public static List<String> names() {
        return NAMES;
    }
}
