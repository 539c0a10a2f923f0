/*
 * Adapter that shows pack tiles from a list it shares with its creator, downloading each tray
 * image and thumbnail on a background thread. Binding fills the texts, starts the downloads and
 * wires the action icon to the listener, while addPack appends to the same list and announces the
 * insertion.
 */
package app.sticker.core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.PackActionListener;
import app.model.StickerPack;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The packs of the packs server (online tab), their images loaded from their URLs.
 */
public class StickerPackList extends RecyclerView.Adapter<PackHolder> {
    private final Context context;
    private final ArrayList<StickerPack> packs;
    private final PackActionListener listener;

    public StickerPackList(Context context, ArrayList<StickerPack> packs, PackActionListener listener) {
        this.context = context;
        this.packs = packs;
        this.listener = listener;
    }

    public void addPack(StickerPack pack) {
        packs.add(pack);
        // The new pack is always last, so only that position is announced and the existing tiles
        // are left as they are.
        notifyItemInserted(packs.size() - 1);
    }

    @Override
    public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PackHolder(parent);
    }

    @Override
    public void onBindViewHolder(PackHolder holder, int position) {
        StickerPack pack = packs.get(position);
        holder.name.setText(pack.getName());
        holder.publisher.setText(pack.getPublisher());
        holder.size.setText(pack.getSize());
        loadImage(holder.tray, pack.getTrayImageFile());
        // A recycled holder still carries the previous pack's previews, and without this they
        // would pile up.
        holder.previews.removeAllViews();
        for (String url : pack.getThumbnails()) {
            loadImage(holder.addPreview(), url);
        }
        // The lambda keeps the pack bound at this moment, together with this tile's action and
        // done icons.
        holder.action.setOnClickListener(v -> listener.onPackAction(pack, holder.action, holder.done));
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    private static void loadImage(ImageView view, String url) {
        // The tag records the URL the view currently wants, and ImageTask compares against it when
        // the download ends.
        view.setTag(url);
        // The thread pool lets the tray and all previews download in parallel instead of one after
        // another.
        new ImageTask(view, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final String url;

        ImageTask(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e("StickerPackList", "cannot load " + url, e);
                // A null result still reaches onPostExecute, where it clears the view's image.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A recycled view may have been bound to another URL meanwhile, so a late result for
            // the old one is dropped.
            if (url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
