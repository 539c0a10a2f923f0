/*
 * Adds a "create a sticker" tile to the pack grid. A null entry in the list is drawn as that tile,
 * and every other entry is bound by the parent adapter. The tile's click goes to its own listener,
 * so it never reaches the pack callbacks.
 */
package app.sticker.core.adapter;

import android.content.Context;
import android.view.View;

import app.callback.PackClickListener;

import com.draridex.stickersforwhatsapp.Classes.StickerItem;
import com.draridex.stickersforwhatsapp.R;

import java.util.List;

/**
 * The user's own packs, after the "create a sticker" tile (the null item 0).
 */
public class CustomStickerAdapter extends FolderStickerAdapter {

    public interface CustomClickListener {
        void onCustomClick();
    }

    private final CustomClickListener customClickListener;

    public CustomStickerAdapter(Context context, List<StickerItem> packs, PackSelectListener selectListener,
                                CustomClickListener customClickListener, PackClickListener clickListener) {
        super(context, packs, selectListener, clickListener);
        this.customClickListener = customClickListener;
    }

    @Override
    public void onBindViewHolder(PackHolder holder, int position) {
        // Non-null packs go to the parent, which also shows the add icon again, so a holder
        // recycled from the create tile gets it back.
        if (packs.get(position) != null) {
            super.onBindViewHolder(holder, position);
            return;
        }
        holder.name.setText(R.string.create_sticker);
        holder.publisher.setText("");
        holder.tray.setImageResource(android.R.drawable.ic_input_add);
        holder.previews.removeAllViews();
        holder.action.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> customClickListener.onCustomClick());
    }
}
