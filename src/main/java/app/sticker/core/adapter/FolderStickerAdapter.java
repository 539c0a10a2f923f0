/*
 * Binds each pack of a list to a PackHolder tile: name, publisher, the tray image and up to four
 * sticker previews. The images are decoded from the pack's folder under the sticker store. Each
 * bind also wires two callbacks for that pack: the add icon passes it to the select listener and
 * the whole tile passes it to the click listener.
 */
package app.sticker.core.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.PackClickListener;

import com.draridex.stickersforwhatsapp.Classes.StickerItem;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;

import java.io.File;
import java.util.List;

/**
 * The downloaded packs: a tap on a tile opens the pack, its add icon adds it to WhatsApp.
 */
public class FolderStickerAdapter extends RecyclerView.Adapter<PackHolder> {
    private static final int PREVIEWS = 4;

    public interface PackSelectListener {
        void onPackSelected(StickerItem pack);
    }

    final Context context;
    /**
     * Has no access modifier, so CustomStickerAdapter reads entries from it directly; setPacks
     * replaces it as a whole.
     */
    List<StickerItem> packs;
    private final PackSelectListener selectListener;
    private final PackClickListener clickListener;

    public FolderStickerAdapter(Context context, List<StickerItem> packs, PackSelectListener selectListener,
                                PackClickListener clickListener) {
        this.context = context;
        this.packs = packs;
        this.selectListener = selectListener;
        this.clickListener = clickListener;
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the grid to redraw.
     */
    public void setPacks(List<StickerItem> packs) {
        this.packs = packs;
    }

    @Override
    public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PackHolder(parent);
    }

    @Override
    public void onBindViewHolder(PackHolder holder, int position) {
        StickerItem pack = packs.get(position);
        File folder = new File(StickerPackReader.storeDir(context), pack.identifier);
        BitmapFactory.Options preview = new BitmapFactory.Options();
        // Decodes previews at a quarter of each side, so a 512×512 sticker becomes 128×128, a
        // sixteenth of the pixels.
        preview.inSampleSize = 4;
        holder.name.setText(pack.name);
        holder.publisher.setText(pack.publisher);
        holder.tray.setImageBitmap(BitmapFactory.decodeFile(new File(folder, pack.trayImageFile).getPath()));
        // Holders are recycled, so the previews of an earlier pack are removed before new ones are
        // added.
        holder.previews.removeAllViews();
        List<String> stickers = pack.getStickers();
        for (int i = 0; i < Math.min(PREVIEWS, stickers.size()); i++) {
            holder.addPreview().setImageBitmap(BitmapFactory.decodeFile(new File(folder, stickers.get(i)).getPath(), preview));
        }
        // Set on every bind because a subclass may have hidden the icon on this recycled holder.
        holder.action.setVisibility(View.VISIBLE);
        holder.action.setImageResource(android.R.drawable.ic_input_add);
        holder.action.setOnClickListener(v -> selectListener.onPackSelected(pack));
        holder.itemView.setOnClickListener(v -> clickListener.onPackClick(pack));
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }
}
