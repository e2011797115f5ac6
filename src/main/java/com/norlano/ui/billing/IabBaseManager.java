package com.norlano.ui.billing;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The non-billing base: this app sells nothing in-app, so nothing is ever purchased, no licence
 * code is accepted and no purchase flow starts. A billing build would extend it.
 */
public class IabBaseManager {
    protected SharedPreferences mPrefs;

    public void setSharedPreferences(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * @return true once the premium features are paid for; never here.
     */
    public boolean checkPurchaseState() {
        return false;
    }

    /**
     * Every code is rejected, so this base leaves the premium features locked.
     */
    public boolean verifyLicenseCode(String licenseCode, String packageName) {
        return false;
    }

    public String getLastSKU() {
        // Empty, because no purchase is ever made here.
        return "";
    }

    public void purchaseItem(String sku) {
    }

    public void requeryPurchases() {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is claimed, so the caller handles every result itself.
        return false;
    }

    public void setLockedPreferencesValues() {
    }

    public void setUnLockedPreferencesValues() {
    }

    public void dispose() {
    }
}
