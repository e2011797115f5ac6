package com.norlano.ui.ads;

/**
 * What an ads helper tells its screen about the interstitial.
 */
public interface AdsActionsInterface {
    void onInterstitialLoaded();

    void onInterstitialOpened();

    /**
     * WelcomeBaseActivity starts its pending intent here.
     */
    void onInterstitialClosed();
}
