/*
 * The launcher screen of the app. onCreate reads the flavor config and sets the current store,
 * then lets the subclass fill in its view lists and promo apps through initUI. It removes the
 * views that do not belong to this flavor, fills or hides the promo card, and shows the install
 * dialog once. The buttons open the settings or the wallpaper preview, and each of these goes
 * through goOn, which may put an interstitial before the next screen. The interstitial callbacks
 * close the waiting dialog and start the held intent.
 */
package com.norlano.ui;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.log.Logger;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;

/**
 * The launcher screen: opens the settings (plainly, or at the camera or time-lapse section), opens
 * the live wallpaper chooser at this app's wallpaper, and shows a promo card. The subclass names
 * the views that one flavor leaves out and the apps that the promo card shows.
 */
public abstract class WelcomeBaseActivity extends AppCompatActivity implements AdsActionsInterface,
        DialogInstall.ActionsInterface {

    /**
     * Where an interstitial may come before the screen goes on.
     */
    public enum InterstitialTransitionPoint {
        /**
         * The only point there is: it covers tapping into settings and coming back from the
         * wallpaper preview.
         */
        TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON
    }

    /**
     * Used for both the preview and the chooser fallback, so onActivityResult treats them the same
     * way.
     */
    static final int REQUEST_PREVIEW = 1;

    /**
     * Empty by default; a subclass fills these in initUI, which runs before onCreate reads them.
     */
    protected int[] mIdViewsToRemoveOnFree = new int[0];
    protected int[] mIdViewsToRemoveOnFull = new int[0];
    protected PromoAppsHelper.AppName[] mFeaturedFreeApps = new PromoAppsHelper.AppName[0];
    protected PromoAppsHelper.AppName[] mFeaturedFullApps = new PromoAppsHelper.AppName[0];
    /**
     * Null until set, and then goOn always starts its intent at once.
     */
    InterstitialTransitionPoint mInterstitialTransitionPoint;

    protected FlavorConfigBase mFlavorConfig;
    protected AdsHelperInterface mAdsHelperInterface;
    protected Logger mAnalytics;
    protected SharedPreferences mPrefs;
    PromoAppsHelper mPromoAppsHelper;
    String mPromoPackage;
    DialogFragment mDialogLoading;
    DialogFragment mDialogInterstitialLoading;
    Intent mPendingIntent;

    protected abstract AdsHelperInterface getAdsHelper();

    protected abstract Logger getAnalytics();

    protected abstract FlavorConfigBase getFlavorConfig();

    public abstract Class getSettingsClass();

    public abstract void initUI();

    public void setInterstitialTransitionPoint(InterstitialTransitionPoint interstitialTransitionPoint) {
        mInterstitialTransitionPoint = interstitialTransitionPoint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aui_welcome);
        mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mFlavorConfig = getFlavorConfig();
        // Static, and set before initUI and the promo lookup, which read the store.
        StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();
        initUI();
        mAdsHelperInterface = getAdsHelper();
        mAdsHelperInterface.setSharedPrefereces(mPrefs);
        mAnalytics = getAnalytics();

        // Only the list for the current flavor is used; ids with no view in the layout are
        // skipped.
        for (int id : mFlavorConfig.isFreeVersion() ? mIdViewsToRemoveOnFree : mIdViewsToRemoveOnFull) {
            View view = findViewById(id);
            if (view != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        PromoAppsHelper.AppName[] featuredApps = mFlavorConfig.isFreeVersion() ? mFeaturedFreeApps : mFeaturedFullApps;
        // With no featured apps the promo card is hidden and mPromoPackage stays null.
        if (featuredApps.length > 0) {
            mPromoAppsHelper = new PromoAppsHelper(this, featuredApps);
            mPromoPackage = mPromoAppsHelper.getCurrentAppLinkKey(StoreSettings.CURRENT_STORE);
            ((ImageView) findViewById(R.id.promoIcon)).setImageResource(mPromoAppsHelper.getCurrentAppIconResource());
            ((TextView) findViewById(R.id.promoName)).setText(mPromoAppsHelper.getCurrentAppName());
            ((TextView) findViewById(R.id.promoSummary)).setText(mPromoAppsHelper.getCurrentAppSummary());
        } else {
            findViewById(R.id.promoCard).setVisibility(View.GONE);
        }

        // Right after the install: open the wallpaper or read the instructions on this screen.
        if (savedInstanceState == null && !mPrefs.getBoolean("pref_install_dialog_shown", false)) {
            // The flag is written before the dialog is shown, so the dialog comes only once per
            // install even if the screen closes right away.
            mPrefs.edit().putBoolean("pref_install_dialog_shown", true).apply();
            DialogInstall.newInstance(R.string.install_title).show(getSupportFragmentManager(), "installdialog");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs each time the screen resumes, tagged with the subclass's simple name.
        mAnalytics.logWithTag(getClass().getSimpleName(), "noparams");
    }

    public void actionSettings(View v) {
        goOn(new Intent(this, getSettingsClass()));
    }

    public void actionCamera(View v) {
        // The extra tells the settings screen to open at its camera section; TIME_LAPSE below does
        // the same for the time-lapse section.
        goOn(new Intent(this, getSettingsClass()).putExtra("CAMERA", true));
    }

    public void actionTimeLapse(View v) {
        goOn(new Intent(this, getSettingsClass()).putExtra("TIME_LAPSE", true));
    }

    /**
     * The live wallpaper preview of this app's wallpaper service, or the chooser where there is no
     * preview.
     */
    public void actionSetWallpaper(View v) {
        mDialogLoading = DialogLoading.newInstance(R.string.loading);
        // The loading dialog stays up until the preview or chooser returns to onActivityResult.
        mDialogLoading.show(getSupportFragmentManager(), "loadingdialog");
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        List<ResolveInfo> services = getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(getPackageName()), 0);
        // Looks up this package's wallpaper services and names the first one found; with none, the
        // intent opens without a component.
        if (!services.isEmpty()) {
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(getPackageName(), services.get(0).serviceInfo.name));
        }
        try {
            startActivityForResult(intent, REQUEST_PREVIEW);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general chooser, which does not point at this app's wallpaper.
            startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), REQUEST_PREVIEW);
        }
    }

    public void actionPromo(View v) {
        StoreSettings.openStore(this, mPromoPackage, mPromoAppsHelper.getGooglePlayTrackTrail());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW) {
            if (mDialogLoading != null) {
                mDialogLoading.dismissAllowingStateLoss();
                mDialogLoading = null;
            }
            // No intent follows the preview, so goOn only gives the interstitial its chance;
            // without one, nothing further happens.
            goOn(null);
        }
    }

    /**
     * Goes on to the intent, after an interstitial where this is the point for one and one is
     * ready.
     */
    void goOn(Intent intent) {
        // An interstitial is shown only at the configured point and only when the ads helper
        // reports that one is ready.
        if (mInterstitialTransitionPoint == InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON
                && mAdsHelperInterface.checkInterstitialState()) {
            // Held until onInterstitialClosed; it may be null after the preview, and then nothing
            // is started afterwards.
            mPendingIntent = intent;
            mDialogInterstitialLoading = DialogInterstitialLoading.newInstance(R.string.loading);
            mDialogInterstitialLoading.show(getSupportFragmentManager(), "interstitialloadingdialog");
            mAdsHelperInterface.showInterstitial();
        } else if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onInterstitialLoaded() {
    }

    @Override
    public void onInterstitialOpened() {
        // The waiting dialog closes once the ad is on screen.
        if (mDialogInterstitialLoading != null) {
            mDialogInterstitialLoading.dismissAllowingStateLoss();
            mDialogInterstitialLoading = null;
        }
    }

    @Override
    public void onInterstitialClosed() {
        if (mPendingIntent != null) {
            // Starts the held intent once and clears it, so a second close call does nothing.
            startActivity(mPendingIntent);
            mPendingIntent = null;
        }
    }

    @Override
    public void doOpenClick() {
        // The install dialog's open button takes the same path as the set-wallpaper button.
        actionSetWallpaper(null);
    }

    @Override
    public void doInstructionsClick() {
    }
}
