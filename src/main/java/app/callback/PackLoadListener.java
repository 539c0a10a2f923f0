package app.callback;

import com.draridex.stickersforwhatsapp.Classes.StickerItem;

public interface PackLoadListener {
    void onPackLoaded(StickerItem sticker);
}
