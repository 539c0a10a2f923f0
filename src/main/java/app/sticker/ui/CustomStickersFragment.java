/*
 * Lists the sticker packs whose identifiers appear in PackCatalog, lets the user open one or add
 * it to WhatsApp, and links to the Custom screen for building new stickers. When storage
 * permission is granted, onCreateView publishes this fragment through the static instance field,
 * seeds packs with a null placeholder and starts LoadPacksTask. That task filters the packs it
 * reads, builds the adapter and starts LoadStickersTask, which fills each pack's stickers and
 * pushes the list into the adapter. Both nested tasks reach back through getInstance(), so they
 * need instance set before they run. The static refreshNeeded flag is set after leaving for
 * another screen and makes onResume reload stickers on return.
 */
package app.sticker.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sticker.core.adapter.CustomStickerAdapter;

import app.callback.PackClickListener;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.draridex.stickersforwhatsapp.Activity.Custom;
import com.draridex.stickersforwhatsapp.Activity.StickerPackDetails;
import com.draridex.stickersforwhatsapp.Classes.AdGate;
import com.draridex.stickersforwhatsapp.Classes.PackCatalog;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.SpacingItemDecoration;
import com.draridex.stickersforwhatsapp.Classes.StickerItem;
import com.draridex.stickersforwhatsapp.Classes.StickerLoader;
import com.draridex.stickersforwhatsapp.Classes.StickerPackHelper;
import com.draridex.stickersforwhatsapp.Classes.StickerPackReader;
import com.draridex.stickersforwhatsapp.ContentProvider.StickerContentProvider;
import com.draridex.stickersforwhatsapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class CustomStickersFragment extends Fragment {
    public ProgressBar progressBar;
    /**
     * Static, so it outlives this fragment object; it is set whenever a pack is opened or added,
     * and onResume reads and clears it.
     */
    public static boolean refreshNeeded;
    /**
     * Assigned in onCreateView only when permission is granted; the nested static tasks depend on
     * it to reach this fragment's views, list and adapter.
     */
    public static CustomStickersFragment instance;
    public CustomStickerAdapter adapter;
    /**
     * Index 0 holds null as a placeholder entry and real packs follow it, so a size of 1 means no
     * packs were kept.
     */
    public ArrayList<StickerItem> packs;
    View rootView;
    RelativeLayout emptyLayout;
    Button addImageButton;
    StartAppAd adView;
    SpacingItemDecoration itemDecoration;
    FirebaseAnalytics analytics;

    /**
     * Opens the tapped pack in StickerPackDetails and counts taps in AdGate.customCount, showing
     * an ad first whenever the count has reached customLimit.
     */
    PackClickListener onPackClick = new PackClickListener() {
        @Override
        public void onPackClick(StickerItem pack) {

            // Once the counter reaches its limit, an ad is shown before the pack opens.
            if (AdGate.customCount == AdGate.customLimit) {

                if (adView.isReady()) {
                    // Resetting to 1 puts the next ad a full cycle away: with a limit of 3, the
                    // next two taps raise the count to 2 and then 3, and the third tap shows an
                    // ad.
                    AdGate.customCount = 1;
                    adView.showAd(new AdDisplayListener() {
                        @Override
                        public void adHidden(Ad ad) {
                            // The pack opens only after the ad closes, or after it fails to show
                            // (adNotDisplayed routes here), so the user always reaches the details
                            // screen.
                            Intent intent = new Intent(getContext(), StickerPackDetails.class);
                            intent.putExtra("show_up_button", true);
                            intent.putExtra("sticker_pack", pack);
                            startActivity(intent);
                            refreshNeeded = true;
                        }

                        @Override
                        public void adDisplayed(Ad ad) {

                        }

                        @Override
                        public void adClicked(Ad ad) {

                        }

                        @Override
                        public void adNotDisplayed(Ad ad) {
                            adHidden(ad); // the ad did not show: go on as if it had been closed
                        }
                    });
                } else {
                    // No ad is loaded, so the pack opens at once and the count stays at the limit;
                    // the next tap tries the ad again.
                    Intent intent = new Intent(getContext(), StickerPackDetails.class);
                    intent.putExtra("show_up_button", true);
                    intent.putExtra("sticker_pack", pack);
                    startActivity(intent);
                    refreshNeeded = true;
                }
            } else {
                // Below the limit, a tap only counts and opens the pack.
                AdGate.customCount++;
                Intent intent = new Intent(getContext(), StickerPackDetails.class);
                intent.putExtra("show_up_button", true);
                intent.putExtra("sticker_pack", pack);
                startActivity(intent);
                refreshNeeded = true;
            }
        }
    };
    private LoadStickersTask loadTask;
    private RecyclerView recyclerView;
    /**
     * Given to the adapter as its add-to-WhatsApp callback.
     */
    private final CustomStickerAdapter.PackSelectListener onPackSelected = this::onAddPack;
    /**
     * Given to the adapter; opens the Custom screen.
     */
    private final CustomStickerAdapter.CustomClickListener onCustomClick = new CustomStickerAdapter.CustomClickListener() {
        @Override
        public void onCustomClick() {
            startActivity(new Intent(getContext(), Custom.class));

        }
    };

    public static CustomStickersFragment getInstance() {
        return instance;
    }

    /**
     * Logs an "addWhatsappButton" analytics event and then asks WhatsApp to enable the pack. For
     * the "id" parameter, rand.nextInt(61) yields 0 to 60 and adding 20 gives a random value from
     * 20 to 80 inclusive, unrelated to the pack.
     */
    private void onAddPack(StickerItem pack) {
        Random rand = new Random();
        int randomNum = rand.nextInt((80 - 20) + 1) + 20;
        Bundle params = new Bundle();
        params.putInt("id", randomNum);
        analytics.logEvent("addWhatsappButton", params);
        addToWhatsapp(pack.identifier, pack.name);
        refreshNeeded = true;
    }

    /**
     * Each call builds a new adapter over the given list and a two-column grid. The spacing
     * decoration is added once in onCreateView rather than here, so repeated calls do not stack
     * it.
     */
    private void setupAdapter(List<StickerItem> packs) {
        adapter = new CustomStickerAdapter(getContext(), packs, onPackSelected, onCustomClick, onPackClick);
        recyclerView.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_sticker, container, false);

        // Without permission only the request is made: nothing below is set up and adView stays
        // null, which onResume checks.
        PermissionHelper permissionHelper = new PermissionHelper(getContext(), getActivity());
        if (permissionHelper.hasPermissions()) {

            instance = this;
            adView = new StartAppAd(getContext());
            recyclerView = rootView.findViewById(R.id.custom_recycler_view);
            emptyLayout = rootView.findViewById(R.id.empty_layout);
            addImageButton = rootView.findViewById(R.id.add_image_empty);
            progressBar = rootView.findViewById(R.id.custom_progress_bar);
            // requireNonNull throws if the fragment has no context at this point.
            analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getContext()));
            packs = new ArrayList<>();
            // The placeholder must be in place before LoadPacksTask appends real packs after it.
            packs.add(0, null);

            progressBar.setVisibility(View.VISIBLE);

            itemDecoration = new SpacingItemDecoration(20);
            recyclerView.addItemDecoration(itemDecoration);

            // No adapter exists yet; LoadPacksTask.onPostExecute calls setupAdapter once the packs
            // have been read.
            LoadPacksTask loadPacksTask = new LoadPacksTask(getContext(), getActivity());
            loadPacksTask.execute();

            addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), Custom.class));

                }
            });
        } else {
            permissionHelper.requestPermissions();
        }
        return rootView;
    }

    /**
     * Sends WhatsApp's enable-sticker-pack intent for this pack, with request code 200 and this
     * app's provider authority, then reloads every pack's stickers in the background. If no app
     * handles the action, startActivityForResult throws ActivityNotFoundException, the reload is
     * skipped and an error toast is shown instead.
     */
    protected void addToWhatsapp(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", "com.draridex.stickersforwhatsapp.stickercontentprovider");
        intent.putExtra("sticker_pack_name", stickerPackName);
        try {
            startActivityForResult(intent, 200);
            LoadStickersTask task = new LoadStickersTask(getContext());
            // toArray copies references only, so the task updates the same StickerItem objects
            // that this list holds.
            task.execute(packs.toArray(new StickerItem[packs.size()]));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.error_adding_sticker_pack, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView == null) {
            return; // storage not allowed: onCreateView set nothing up
        }

        // Reloads stickers after returning from the details screen or WhatsApp, then clears the
        // flag so that later resumes skip the reload.
        if (refreshNeeded) {

            loadTask = new LoadStickersTask(getContext());
            loadTask.execute(packs.toArray(new StickerItem[packs.size()]));
            refreshNeeded = false;
        }
        // Preloads an ad on every resume so that onPackClick may find one ready.
        adView.loadAd(StartAppAd.AdMode.OFFERWALL);
    }

    /**
     * Cuts the list back to just the placeholder, tells the content provider to refresh its packs
     * and reads them again. LoadPacksTask then replaces the adapter through setupAdapter. This
     * needs onCreateView to have run with permission, because that is where packs, recyclerView
     * and adapter are created.
     */
    public void refreshPacks() {
        packs.clear();
        packs.add(null);
        recyclerView.removeAllViews();
        adapter.notifyDataSetChanged();
        StickerContentProvider.getInstance().refreshStickerPacks();
        LoadPacksTask loadPacksTask = new LoadPacksTask(getContext(), getActivity());
        loadPacksTask.execute();
    }

    /**
     * Reads all packs off the main thread and keeps, for this fragment, only the packs listed in
     * PackCatalog.
     */
    public static class LoadPacksTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        Context context;
        Activity activity;

        LoadPacksTask(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {

            try {

                if (context != null) {
                    ArrayList<StickerItem> packs = StickerPackReader.readPacks(context);
                    if (packs.size() == 0) {
                        return null;
                    }
                    for (StickerItem pack : packs) {
                        if (!pack.identifier.equals("custom_stickers")) {
                            StickerPackHelper.prepare(context, pack);
                        }
                    }
                    return packs;
                }

            } catch (Exception e) {
                Log.e("EntryActivity", "error fetching sticker packs", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> packs) {
            if (context != null) {
                if (packs != null) {
                    for (StickerItem pack : packs) {
                        for (int i = 0; i < PackCatalog.identifiers().size(); i++) {
                            if (pack.identifier.equals(PackCatalog.identifiers().get(i))) {
                                CustomStickersFragment.getInstance().packs.add(pack);
                            }
                        }
                    }
                    // This task's onPostExecute can only run after the current callback returns,
                    // so the adapter that setupAdapter creates below exists by then.
                    LoadStickersTask task = new LoadStickersTask(context);
                    task.execute(CustomStickersFragment.getInstance().packs.toArray(new StickerItem[CustomStickersFragment.getInstance().packs.size()]));
                    CustomStickersFragment.getInstance().progressBar.setVisibility(View.GONE);

                } else {
                    // Reading produced nothing, so the activity is recreated.
                    activity.recreate();
                    Toast.makeText(context, "<><>", Toast.LENGTH_SHORT).show();
                }
                // Runs in both branches, binding the list, which holds at least the placeholder,
                // to a fresh adapter.
                CustomStickersFragment.getInstance().setupAdapter(CustomStickersFragment.getInstance().packs);

                // Only the placeholder entry is left: show the empty view.
                if (CustomStickersFragment.getInstance().packs.size() == 1) {
                    CustomStickersFragment.getInstance().emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    CustomStickersFragment.getInstance().emptyLayout.setVisibility(View.GONE);
                }

            } else {
                activity.recreate();
                Toast.makeText(context, "<><>", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the stickers of each pack.
     */
    static class LoadStickersTask extends AsyncTask<StickerItem, Void, List<StickerItem>> {

        /**
         * Captured when the task is created; it is null only if the fragment had no context then,
         * and both methods check for that.
         */
        Context context;

        public LoadStickersTask(Context context) {
            this.context = context;
        }

        @Override
        protected final List<StickerItem> doInBackground(StickerItem... packs) {
            //this avoid throwing errors when the app is closed before this task has finished.
            if (context == null) return Arrays.asList(packs);

            // Null entries (the placeholder) are skipped; each real pack's stickers are replaced
            // by a fresh load keyed on its identifier.
            for (StickerItem pack : packs) {
                if (pack != null) {
                    pack.setStickers(StickerLoader.loadStickers(context, pack.identifier));
                }
            }
            // Arrays.asList wraps the task's own array as a fixed-size list, so the adapter also
            // receives the placeholder at position 0.
            return Arrays.asList(packs);
        }

        @Override
        protected void onPostExecute(List<StickerItem> packs) {
            //this avoid throwing errors when the app is closed before this task has finished.
            if (context != null) {
                // Hands the list to the adapter already in place; instance must still point to a
                // fragment whose adapter has been set.
                CustomStickersFragment.getInstance().adapter.setPacks(packs);
                CustomStickersFragment.getInstance().adapter.notifyDataSetChanged();
            }
        }
    }

}
