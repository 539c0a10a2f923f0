/*
 * Shows a grid of sticker packs listed remotely and downloads a pack when its action is tapped.
 * When storage permission is granted, onCreateView binds a StickerPackList adapter that starts
 * empty and calls loadPacks. loadPacks hands the adapter and progress bar to PackListLoader when
 * the network is up, or shows the error layout when it is not; tapping that layout retries. Taps
 * go through onItemAction, which may show an ad first and then runs StickerPackDownloader with the
 * pack's download and tick icons.
 */
package app.sticker.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sticker.core.adapter.StickerPackList;
import app.callback.PackActionListener;
import app.model.StickerPack;
import app.task.PackListLoader;
import app.task.StickerPackDownloader;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.draridex.stickersforwhatsapp.Classes.AdGate;
import com.draridex.stickersforwhatsapp.Classes.NetworkUtils;
import com.draridex.stickersforwhatsapp.Classes.PermissionHelper;
import com.draridex.stickersforwhatsapp.Classes.SpacingItemDecoration;
import com.draridex.stickersforwhatsapp.R;

import java.util.ArrayList;
import java.util.Objects;

public class ServerStickersFragment extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;
    StickerPackList adapter;
    View rootView;
    LinearLayout errorLayout;
    private StartAppAd adView;
    /**
     * Gates downloads on AdGate.serverCount the same way the other tabs gate opening a pack. At
     * serverLimit, a ready ad resets the count to 1 and the download check runs once the ad closes
     * or fails to show; below the limit, the count rises and the check runs at once.
     */
    PackActionListener onItemAction = new PackActionListener() {
        @Override
        public void onPackAction(StickerPack pack, ImageView download, ImageView tick) {
            // Once the counter reaches its limit, an ad is shown before the download starts.
            if (AdGate.serverCount == AdGate.serverLimit) {

                if (adView.isReady()) {
                    // With a limit of 3, for example, two more taps raise the count to 3 and the
                    // third tap after this reset shows an ad.
                    AdGate.serverCount = 1;
                    adView.showAd(new AdDisplayListener() {
                        @Override
                        public void adDisplayed(Ad ad) {
                            // Starts loading the next ad as soon as this one appears, so a later
                            // gate can find one ready.
                            adView.loadAd(StartAppAd.AdMode.OFFERWALL);
                        }

                        @Override
                        public void adHidden(Ad ad) {
                            // When online, the download icon is hidden and StickerPackDownloader
                            // receives both icons. When offline, the tick is hidden, the download
                            // icon is shown again and a toast asks the user to check the
                            // connection.
                            if (NetworkUtils.isNetworkAvailable(getContext())) {
                                download.setVisibility(View.GONE);
                                StickerPackDownloader task = new StickerPackDownloader(getContext(), pack, download, tick);
                                task.execute();
                            } else {
                                tick.setVisibility(View.GONE);
                                download.setVisibility(View.VISIBLE);
                                Toast.makeText(getContext(), "Check internet connection..!", Toast.LENGTH_SHORT).show();
                            }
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
                    // No ad is loaded, so the count stays at the limit and the next tap tries the
                    // ad again.
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        download.setVisibility(View.GONE);
                        StickerPackDownloader task = new StickerPackDownloader(getContext(), pack, download, tick);
                        task.execute();
                    } else {
                        tick.setVisibility(View.GONE);
                        download.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "Check internet connection..!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Below the limit, a tap only counts before the same network check and download.
                AdGate.serverCount++;
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    download.setVisibility(View.GONE);
                    StickerPackDownloader task = new StickerPackDownloader(getContext(), pack, download, tick);
                    task.execute();
                } else {
                    tick.setVisibility(View.GONE);
                    download.setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), "Check internet connection..!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_server_stickers, container, false);

        PermissionHelper permissionHelper = new PermissionHelper(getContext(), getActivity());
        if (permissionHelper.hasPermissions()) {

            adView = new StartAppAd(getContext());
            recyclerView = rootView.findViewById(R.id.sticker_list);
            progressBar = rootView.findViewById(R.id.mProgrss_bar);
            errorLayout = rootView.findViewById(R.id.errorLayout);

            // The adapter starts with an empty list for PackListLoader to fill.
            adapter = new StickerPackList(getContext(), new ArrayList<StickerPack>(), onItemAction);
            SpacingItemDecoration itemDecoration = new SpacingItemDecoration(20);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            recyclerView.setAdapter(adapter);

            loadPacks();
            // Tapping the error layout retries: it hides the error, shows progress and calls
            // loadPacks again.
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadPacks();
                }
            });
            // Preloads an ad so that the first gated download may show one.
            adView.loadAd(StartAppAd.AdMode.OFFERWALL);
        } else {
            permissionHelper.requestPermissions();
        }
        return rootView;

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    public void loadPacks() {

        // requireNonNull throws if the fragment has no context. Without a network, no loader
        // starts and only the error layout is shown.
        if (NetworkUtils.isNetworkAvailable(Objects.requireNonNull(getContext()))) {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            PackListLoader packListLoader = new PackListLoader(getContext(), adapter, progressBar);
            packListLoader.execute();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
