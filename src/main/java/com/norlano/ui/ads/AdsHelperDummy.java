/*
 * Implements the ads helper contract with no ads at all. Every lifecycle and setup call does
 * nothing, no interstitial is ever reported ready or shown, and the only object it builds is a
 * consent manager.
 */
package com.norlano.ui.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.promo.PromoAppsHelper;

/**
 * Ads helper that shows no ads: no banner, and no interstitial is ever ready.
 */
public class AdsHelperDummy implements AdsHelperInterface {

    @Override
    public void initAds(Context context, LinearLayout adViewLinearLayout, LinearLayout smartBannerLinearLayout,
            LinearLayout interstitialLinearLayout, PromoAppsHelper promoWallHelper) {
    }

    @Override
    public void requestAds() {
    }

    @Override
    public boolean checkInterstitialState() {
        // False means no interstitial is loaded at any time.
        return false;
    }

    @Override
    public boolean showInterstitial() {
        // False reports that nothing was shown.
        return false;
    }

    @Override
    public void setInterstitialShowsCountCycle(int mInterstitialShowCycle) {
    }

    @Override
    public void resumeBanner() {
    }

    @Override
    public void pauseBanner() {
    }

    @Override
    public void destroyBanner() {
    }

    @Override
    public void setPersonalized(boolean mShowPersonalizedAds) {
    }

    @Override
    public GDPRBaseManager getGDPRManager(Context context, GDPRBaseManager.GDPRActionsInterface actionsInterface) {
        // Each call builds a fresh base manager. Its consent update reports failure to
        // actionsInterface at once, without asking any service.
        return new GDPRBaseManager(context, actionsInterface);
    }

    @Override
    public void setSharedPrefereces(SharedPreferences sharedPref) {
    }

    @Override
    public void prepareInterstital() {
    }
}
