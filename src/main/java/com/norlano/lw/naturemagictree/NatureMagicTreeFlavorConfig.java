/*
 * Sets flavor flags from the package name: a name ending in ".free" marks the free build, and the
 * premium package swaps ".free" for ".full". The store is Google Play.
 */
package com.norlano.lw.naturemagictree;

import android.content.Context;

import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.StoreSettings;

public class NatureMagicTreeFlavorConfig extends FlavorConfigBase {
    public NatureMagicTreeFlavorConfig(Context context) {
        super(context);
        mFreeVersion = context.getPackageName().endsWith(".free");
        mPremiumPackageName = context.getPackageName().replace(".free", ".full");
        mStore = StoreSettings.Stores.GOOGLE_PLAY;
    }
}
