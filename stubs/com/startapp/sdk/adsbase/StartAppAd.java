// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): it never has an ad ready,
// so every ad gate of the app falls through to the action it guards.
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

public class StartAppAd {

    public enum AdMode { OFFERWALL, REWARDED_VIDEO }

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public boolean showAd(AdDisplayListener listener) {
        return false;
    }

    /**
     * Ignored, so onVideoCompleted never fires here, unlike in the SDK.
     */
    public void setVideoListener(VideoListener listener) {
    }
}
