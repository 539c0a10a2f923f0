/*
 * Holds the views of one pack tile for the list adapter: the constructor inflates the tile and
 * looks up each child view once, so binding only sets their contents, and addPreview appends one
 * preview image to the row that the adapter empties before each bind.
 */
package app.sticker.core.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draridex.stickersforwhatsapp.R;

/**
 * A pack tile of the three tabs: tray image, name, publisher, size, action icon and sticker previews.
 */
class PackHolder extends RecyclerView.ViewHolder {
    final ImageView tray;
    final TextView name;
    final TextView publisher;
    final TextView size;
    final ImageView action;
    final ImageView done;
    final LinearLayout previews;

    PackHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_pack_item, parent, false));
        tray = itemView.findViewById(R.id.tray_image);
        name = itemView.findViewById(R.id.pack_name);
        publisher = itemView.findViewById(R.id.pack_publisher);
        size = itemView.findViewById(R.id.pack_size);
        action = itemView.findViewById(R.id.action_icon);
        done = itemView.findViewById(R.id.done_icon);
        previews = itemView.findViewById(R.id.previews);
    }

    ImageView addPreview() {
        ImageView preview = new ImageView(itemView.getContext());
        // Width 0 with weight 1 splits the row evenly, so with four previews each one gets a
        // quarter of its width.
        previews.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return preview;
    }
}
