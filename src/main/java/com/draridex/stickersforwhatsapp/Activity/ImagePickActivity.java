/*
 * Activity with no view of its own that launches the system content picker for images, copies the
 * chosen image into the app's cache, returns that copy's absolute path as result extra "path", and
 * then finishes.
 */
package com.draridex.stickersforwhatsapp.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lets the user choose an image with the system's picker and returns it to the sticker maker as
 * a file path (extra "path").
 */
public class ImagePickActivity extends AppCompatActivity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is launched only on first creation, because after a recreation it is already
        // open and its result still arrives.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The file name is fixed, so each pick replaces the previous copy.
            File image = new File(getCacheDir(), "picked_image");
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
                setResult(RESULT_OK, new Intent().putExtra("path", image.getAbsolutePath()));
            } catch (IOException e) {
                Log.e("ImagePickActivity", "cannot read the chosen image", e);
            }
        }
        // The activity finishes in every case, and when the user cancels or the copy fails no
        // result is set, so the caller gets RESULT_CANCELED.
        finish();
    }
}
