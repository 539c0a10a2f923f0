/*
 * Start activity that makes sure storage permissions are held, prepares the sticker store on disk,
 * and then shows three pages of packs in a pager. onCreate either shows the pages at once or asks
 * for permissions, and the permission callback shows them once both are granted. The latest
 * created instance is kept in a static field for getInstance. Each call to showTabs creates the
 * three page fragments once and keeps them in an array that the pager adapter hands out.
 */
package com.draridex.stickersforwhatsapp.Activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draridex.stickersforwhatsapp.Classes.PackCatalog;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;
import com.draridex.stickersforwhatsapp.R;

import app.sticker.ui.CustomStickersFragment;
import app.sticker.ui.FolderStickersFragment;
import app.sticker.ui.ServerStickersFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: three tabs of sticker packs, online (0), downloaded (1) and the user's own (2).
 */
public class Entry extends AppCompatActivity {
    /**
     * Set in onCreate, it holds the latest created activity for callers that reach it through
     * getInstance.
     */
    private static Entry instance;
    public ViewPager pager;

    public static Entry getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_entry);
        pager = findViewById(R.id.pager);

        PermissionHelper permissionHelper = new PermissionHelper(this, this);
        if (permissionHelper.hasPermissions()) {
            showTabs();
        } else {
            permissionHelper.requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null adapter check keeps showTabs from running twice. Permissions are checked again
        // instead of reading grantResults, so a result arriving once both are held shows the
        // pages.
        if (pager.getAdapter() == null && new PermissionHelper(this, this).hasPermissions()) {
            showTabs();
        }
    }

    private void showTabs() {
        // The store folders and content.json are created before the pages are built.
        layOutStore();
        final Fragment[] pages = {new ServerStickersFragment(), new FolderStickersFragment(), new CustomStickersFragment()};
        final int[] titles = {R.string.tab_online, R.string.tab_downloaded, R.string.tab_custom};
        // A limit of 2 keeps all three pages alive while switching tabs, so none of them is
        // rebuilt.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
    }

    /**
     * On first start: content.json with the reserved pack "custom_stickers" at index 0, and the
     * folders of that pack and of the own packs, each with its tray image. Nothing is overwritten.
     */
    private void layOutStore() {
        File store = StickerPackReader.storeDir(this);
        List<String> folders = new ArrayList<>(PackCatalog.identifiers());
        folders.add("custom_stickers");
        try {
            for (String identifier : folders) {
                // There are six folders in all, the five own packs plus custom_stickers, and each
                // gets a copy of the bundled icon.png as its tray image.
                File icon = new File(store, identifier + File.separator + "icon.png");
                // mkdirs also creates the store directory itself on the first run, and its false
                // result for folders that already exist is ignored.
                icon.getParentFile().mkdirs();
                // Files.copy without REPLACE_EXISTING would throw for an existing file, so an icon
                // already there is left untouched.
                if (!icon.exists()) {
                    try (InputStream in = getAssets().open("icon.png")) {
                        Files.copy(in, icon.toPath());
                    }
                }
            }
            File content = new File(store, "content.json");
            // The file is written only when it is missing, so an existing catalogue is never
            // replaced.
            if (!content.exists()) {
                // The reserved pack starts with an empty sticker list and uses the tray file
                // copied above.
                JSONObject reserved = new JSONObject()
                        .put("identifier", "custom_stickers")
                        .put("name", getString(R.string.custom_pack_name))
                        .put("publisher", "by Example Studio")
                        .put("tray_image_file", "icon.png")
                        .put("publisher_email", "")
                        .put("publisher_website", "")
                        .put("privacy_policy_website", "")
                        .put("license_agreement_website", "")
                        .put("stickers", new JSONArray());
                JSONObject json = new JSONObject()
                        .put("android_play_store_link", "")
                        .put("ios_app_store_link", "")
                        .put("sticker_packs", new JSONArray().put(reserved));
                Files.write(content.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Log.e("Entry", "cannot lay out the sticker store", e);
        }
    }
}
