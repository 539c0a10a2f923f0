/*
 * Shows one pack passed as the parcelable extra "sticker_pack": its texts, its tray image and a
 * grid of its stickers, all decoded from the pack's folder in the store. The extra
 * "show_up_button" decides whether the action bar offers an up arrow, and that arrow simply
 * finishes the activity.
 */
package com.draridex.stickersforwhatsapp.Activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.draridex.stickersforwhatsapp.Classes.StickerItem;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;
import com.draridex.stickersforwhatsapp.R;

import java.io.File;

/**
 * One pack: its name, publisher, tray image and all its stickers.
 */
public class StickerPackDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_details);
        StickerItem pack = getIntent().getParcelableExtra("sticker_pack");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_up_button", false));
        }
        setTitle(pack.name);

        // A pack's files live in a folder named after its identifier inside the store.
        File folder = new File(StickerPackReader.storeDir(this), pack.identifier);
        ((TextView) findViewById(R.id.pack_name)).setText(pack.name);
        ((TextView) findViewById(R.id.pack_publisher)).setText(pack.publisher);
        ((ImageView) findViewById(R.id.tray_image)).setImageBitmap(
                BitmapFactory.decodeFile(new File(folder, pack.trayImageFile).getPath()));
        GridLayout grid = findViewById(R.id.sticker_grid);
        // Each cell is a fifth of the screen width, so 1080 px gives 216 px squares.
        int size = getResources().getDisplayMetrics().widthPixels / 5;
        for (String sticker : pack.getStickers()) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(BitmapFactory.decodeFile(new File(folder, sticker).getPath()));
            grid.addView(image, size, size);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only closes this screen, returning to whichever activity opened it rather than a
        // fixed parent.
        finish();
        return true;
    }
}
