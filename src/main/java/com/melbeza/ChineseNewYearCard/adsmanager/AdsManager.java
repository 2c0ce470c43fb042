/*
 * Wraps Google Mobile Ads: the constructor starts SDK initialization, and createUnifiedAds builds
 * a native-ad loader, starts loading and hands the loader to the caller's listener.
 */
package com.melbeza.ChineseNewYearCard.adsmanager;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdsManager {
    private Context ctx;

    public AdsManager(Context ctx) {
        this.ctx = ctx;
        // The callback is empty, so nothing waits for initialization before ads are requested.
        MobileAds.initialize(this.ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

    }

    // adCount: how many native ads to load; unitIdResource: string resource holding the ad unit id
    public void createUnifiedAds(int adCount, int unitIdResource, AdUnifiedListening unifiedAdListener) {
        AdLoader.Builder builder = new AdLoader.Builder(this.ctx, ctx.getString(unitIdResource));
        // One listener object receives both loaded native ads and ad events such as load failures.
        builder.forNativeAd(unifiedAdListener).withAdListener(unifiedAdListener);

        AdLoader adLoader = builder.build();
        // Asks for adCount ads in a single request.
        adLoader.loadAds(new AdRequest.Builder().build(), adCount);
        // The loader reaches the listener only after loading has started.
        unifiedAdListener.setAdLoader(adLoader);
    }
}
