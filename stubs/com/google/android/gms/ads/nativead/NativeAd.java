// Stand-in for the Google Mobile Ads SDK's native ad: only the type and its loaded-listener.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
