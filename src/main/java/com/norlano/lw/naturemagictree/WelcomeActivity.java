package com.norlano.lw.naturemagictree;

import com.norlano.lw.naturemagictree.ads.AdsHelper;
import com.norlano.lw.naturemagictree.helper.ContextAdsHelper;
import com.norlano.lw.naturemagictree.full.R;
import com.norlano.ui.WelcomeBaseActivity;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;

import app.log.Logger;

/**
 * Intro/Welcome activity
 * There are variations between this screen and
 * the one in the free version
 */

public class WelcomeActivity extends WelcomeBaseActivity {
    @Override
    protected AdsHelperInterface getAdsHelper() {
        return new AdsHelper(this, AdsHelperInterface.AdScreen.WELCOME);
    }

    @Override
    protected Logger getAnalytics() {
        return new ContextAdsHelper(this);
    }

    @Override
    protected FlavorConfigBase getFlavorConfig() {
        return new NatureMagicTreeFlavorConfig(this);
    }

    @Override
    public Class getSettingsClass() {
        return Settings.class;
    }

    @Override
    public void initUI() {
        //Set the views to hide from here.
        //Here we remove on Free and keep in Full.
        mIdViewsToRemoveOnFree = new int[]{R.id.actionTimeLapse,R.id.cardContainerTimeLapse};
        // Empty, so no views are removed from the full version.
        mIdViewsToRemoveOnFull = new int[]{};

        //Featured apps for the free and full versions
        mFeaturedFreeApps = new PromoAppsHelper.AppName[]{PromoAppsHelper.AppName.FIREWORKS, PromoAppsHelper.AppName.LTTLE_WITCH, PromoAppsHelper.AppName.HEARTS};
        mFeaturedFullApps = new PromoAppsHelper.AppName[]{PromoAppsHelper.AppName.WEATHER_CLOCK, PromoAppsHelper.AppName.CHRISTMAS_COUNTDOWN_FULL};

        //When the interstitial is shown
        setInterstitialTransitionPoint(InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON);
    }

}
