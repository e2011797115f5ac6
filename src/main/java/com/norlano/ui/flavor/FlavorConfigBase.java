package com.norlano.ui.flavor;

import android.content.Context;

import com.norlano.ui.promo.StoreSettings;

/**
 * What the running flavor is: free or full, the premium package and the store it is sold in.
 */
public class FlavorConfigBase {
    /**
     * False and null unless a subclass sets them; the context is not used here.
     */
    protected boolean mFreeVersion;
    protected String mPremiumPackageName;
    /**
     * Google Play unless a flavor sets another store. WelcomeBaseActivity copies this value into
     * StoreSettings.CURRENT_STORE.
     */
    protected StoreSettings.Stores mStore = StoreSettings.Stores.GOOGLE_PLAY;

    public FlavorConfigBase(Context context) {
    }

    public boolean isFreeVersion() {
        return mFreeVersion;
    }

    public String getPremiumPackageName() {
        return mPremiumPackageName;
    }

    public StoreSettings.Stores getStore() {
        return mStore;
    }
}
