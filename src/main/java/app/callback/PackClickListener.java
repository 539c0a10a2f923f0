/*
 * Callback that tells a listener which sticker item was clicked.
 */
package app.callback;

import com.draridex.stickersforwhatsapp.Classes.StickerItem;

public interface PackClickListener {
    void onPackClick(StickerItem pack);
}
