/*
 * Checks and requests read and write access to external storage for an activity, and the answer to
 * a request arrives in that activity's onRequestPermissionsResult with request code 1.
 */
package com.draridex.stickersforwhatsapp.Classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permissions the sticker store needs.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Context context;
    private final Activity activity;

    public PermissionHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public boolean hasPermissions() {
        // The loop stops at the first permission not granted, so true means both are held.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        // The call returns at once, and the outcome comes later through the activity callback.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }
}
