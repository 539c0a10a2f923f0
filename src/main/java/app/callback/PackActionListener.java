/*
 * Callback that hands a listener a sticker pack and its two status icons.
 */
package app.callback;

import android.widget.ImageView;

import app.model.StickerPack;

public interface PackActionListener {
    void onPackAction(StickerPack pack, ImageView download, ImageView success);
}
