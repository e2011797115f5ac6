package com.norlano.ui.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.promo.PromoAppsHelper;

public interface AdsHelperInterface {
    // Interface for helper class that displays ads making it agnostic to where ads are from

    public void initAds(Context context, LinearLayout adViewLinearLayout, LinearLayout smartBannerLinearLayout, LinearLayout interstitialLinearLayout, PromoAppsHelper promoWallHelper); // Initializes helper class with the layouts needed for ads

    public void requestAds(); // Request an ad

    public boolean checkInterstitialState();  // Check if we are a cycle that can display interstitial ad

    public boolean showInterstitial(); // Show interstitial ad

    /**
     * Sets how many shows make up one cycle, which checkInterstitialState uses to decide when to
     * allow an interstitial.
     */
    void setInterstitialShowsCountCycle(int mInterstitialShowCycle); // Set interstitial show count cycle

    public void resumeBanner(); // Resume loading banner ad

    public void pauseBanner(); // Pause loading banner ad

    public void destroyBanner(); // Stop banner ad

    /**
     * Tells the ad source whether personalized ads are allowed.
     */
    public void setPersonalized(boolean mShowPersonalizedAds); // Let ads know if we show personalized ads

    /**
     * May give back a GDPR manager that reports to the given actions interface.
     */
    public GDPRBaseManager getGDPRManager(Context context, GDPRBaseManager.GDPRActionsInterface actionsInterface); // Get ads GDPR manager if needed

    void setSharedPrefereces(SharedPreferences sharedPref);

    void prepareInterstital(); // Pre-load interstitial

    public enum AdType {BANNER, INTERSTITIAL} // Possible ad types

    /**
     * AdCode ids are matched by ordinal, so reordering these constants changes which ads match.
     */
    public enum AdScreen {WELCOME, SETTINGS} // Possible ad screen locations


}
