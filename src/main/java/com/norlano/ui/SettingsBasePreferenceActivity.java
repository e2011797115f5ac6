/*
 * Builds a settings screen that loads one preference XML chosen by the launching intent's action,
 * then hides or restores preference groups depending on whether the free build is locked or has
 * been unlocked by an in-app purchase. onCreate wires up the shared preferences file, the billing
 * manager, the ads helper and the consent manager. It also records which preferences to hide in
 * each state and removes those of the current state. onResume calls removePreferences(), which
 * asks the billing manager for the purchase state again and swaps the two hidden sets when that
 * state changes. Billing, rating and consent callbacks feed back into the same state: purchase
 * results refresh the screen and show alerts, and consent results rewrite the stored ad settings
 * and ad personalization. Subclasses supply the ads helper, the flavor config and initUI, and
 * mSettingActions must be set by the time initUI returns because onCreate reads it right after.
 */
package com.norlano.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.UiModeManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.log.Logger;
import app.log.NullLogger;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.billing.IabBaseManager;
import com.norlano.ui.billing.IabListener;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.Icon;
import com.norlano.ui.preferences.PreferencesGetHelper;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;

import java.util.ArrayList;

public abstract class SettingsBasePreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, DialogRate.ActionsInterface, AdsActionsInterface,
        GDPRBaseManager.GDPRActionsInterface, IabListener, DialogIabUnlock.ActionsInterface {

    /**
     * Assigned from getAnalytics() as the last step of onCreate; onResume logs the concrete
     * class's simple name through it on every resume.
     */
    public Logger mAnalytics;

    /**
     * Enum of the screen this instance loaded, chosen in onCreate. It is compared by identity
     * against the screen types in PreferenceKey and PreferenceGroupKeys entries to decide which
     * entries apply to this instance.
     */
    public Enum mCurrentPreferenceScreen;
    /**
     * Obtained from getAdsHelper() after initUI runs; it also supplies the consent manager, so it
     * must be non-null before onCreate asks for that.
     */
    public AdsHelperInterface mAdsHelperInterface;
    protected String mBasePrefKey;
    protected String mBaseDefaultValue;
    protected String[] mPrefKeysArray;
    protected boolean[] mPrefKeysArrayDefaultValues;

    /**
     * Called once in onCreate, after initUI and after the store is chosen; the returned helper
     * receives mPrefs before it is used.
     */
    protected abstract AdsHelperInterface getAdsHelper();

    /**
     * Called in onCreate before initUI; its store value becomes the global current store, and its
     * free-version flag feeds isFreeVersion().
     */
    protected abstract FlavorConfigBase getFlavorConfig();

    /**
     * Runs after the flavor config and current store are set and before mSettingActions is read,
     * so it is where a subclass must supply the screen table.
     */
    public abstract void initUI();

    /**
     * Points at the preferences file named after the package; onCreate sets that name before
     * fetching it, so this activity, the billing manager and the helpers all read and write the
     * same file.
     */
    public SharedPreferences mPrefs;
    /**
     * Used as the title of every billing failure alert and as the fallback title in
     * getResponseCodeTitle.
     */
    static final String BILLING_ERROR_ALERT_TITLE = "Purchase problem";
    /**
     * Starts true so removePreferences() does nothing before the first onResume. onResume clears
     * it before calling removePreferences(), and onPause sets it again.
     */
    boolean mIsPaused = true;

    /**
     * Screen table: index 0 is the default screen, used when the intent action matches no entry,
     * and it is also the screen that gets the about section and the rate counter.
     */
    public SettingAction[] mSettingActions;
    /**
     * When null, onCreate derives the hidden groups from the "_locked" key naming convention; when
     * set, its entries are applied instead and the two automatic lists stay empty.
     */
    public PreferenceGroupKeys[] mPreferenceGroupKeys;
    /**
     * Groups hidden while the build is free and locked; removePreferences() puts them back when a
     * purchase unlocks it.
     */
    ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFreeVersion = new ArrayList<PreferencesGroup>(10);
    /**
     * Groups hidden in the full or unlocked state, which are the locked placeholders; they are
     * restored when the state reverts to locked.
     */
    ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFullVersion = new ArrayList<PreferencesGroup>(10);

    /**
     * Set in onCreate when a matching intent extra arrives; onResume consumes it once and scrolls
     * the list to mAutoScrollIndex.
     */
    public boolean mAutoScroll = false;
    public int mAutoScrollIndex = 0;

    /**
     * Entries whose summaries updateSummary refreshes. onCreate appends two entries to it, so it
     * must already exist when onCreate reaches that point.
     */
    public ArrayList<PreferenceKey> mPreferenceKeysToUpdateArrayList;

    FlavorConfigBase mFlavorConfig;

    IabBaseManager mIabManager;
    PreferencesGetHelper mPrefsGetHelper;

    /**
     * Non-null while the rate dialog is up, which blocks a second copy; each of the three rate
     * callbacks clears it.
     */
    DialogFragment mDialogFragment;
    /**
     * Non-null while the unlock dialog is up; doBuyClick and doMaybeBuyLaterClick clear it.
     */
    DialogFragment mDialogFragmentIABUnlock;

    public PromoAppsHelper mPromoAppsHelper;
    /**
     * Empty by default; both rows are handed to PromoAppsHelper in onCreate, so a subclass must
     * fill them before that point to show featured apps.
     */
    public PromoAppsHelper.AppName[] mFeaturedFreeAppsFirstRow = new PromoAppsHelper.AppName[0];
    public PromoAppsHelper.AppName[] mFeaturedFreeAppsSecondRow = new PromoAppsHelper.AppName[0];

    // GDPR Manager
    GDPRBaseManager mGDPRManager;
    /**
     * Becomes true after either consent callback, success or failure; clicking the ads preferences
     * entry opens the consent form only once this is set.
     */
    boolean mGDPRManagerLoaded = false;

    /**
     * Holds the last result of the billing manager's purchase check, taken in removePreferences().
     * While true, isFreeVersion() returns false even in a free flavor.
     */
    boolean mFreeVersionUnlocked = false;
    /**
     * Stays true unless the default getIabManager() runs and clears it; actionPremium then opens
     * the store listing of the premium package instead of the unlock dialog.
     */
    boolean mIapBillingVersion = true;

    // Used to avoid repeating the same purchase alert within 10 seconds.
    long mLastShowAlertTimestamp = 0;
    /**
     * Paired with mLastShowAlertTimestamp so that only a repeat of the same code is suppressed,
     * not a different error.
     */
    ResponseCode mLastResponseCode;

    /**
     * When true, the default screen gets a follow category with the "visitus" entry that opens the
     * publisher page.
     */
    protected boolean generateFollowUs() {
        return true;
    }

    /**
     * Maps a screen enum to its preference XML. An intent whose action equals the enum's name
     * selects it, and when mPreferenceKey is set, clicking a preference with that key opens this
     * screen in a new activity.
     */
    public class SettingAction {
        public Enum mPreferenceScreen;
        public int mPrefXMLResource;
        public SettingIntentExtra[] mIntentExtras;
        public String mPreferenceKey;

        public SettingAction(Enum preferenceScreen, int resourcePrefXML, String key, SettingIntentExtra[] intentExtras) {
            mPreferenceScreen = preferenceScreen;
            mPrefXMLResource = resourcePrefXML;
            mIntentExtras = intentExtras;
            mPreferenceKey = key;
        }

        /**
         * Leaves the key null, so this screen is reachable only by intent action and never from a
         * preference click.
         */
        public SettingAction(Enum preferenceScreen, int resourcePrefXML, SettingIntentExtra[] intentExtras) {
            this(preferenceScreen, resourcePrefXML, null, intentExtras);
        }
    }

    /**
     * A unit of removal and restoration. A null category means its preferences sit directly on the
     * screen, and an empty preference list means the whole category itself is removed or re-added.
     */
    public class PreferencesGroup {
        PreferenceCategory mPreferenceCategory;
        ArrayList<Preference> mPreferences = new ArrayList<Preference>(5);

        public PreferencesGroup(PreferenceCategory preferenceCategory) {
            mPreferenceCategory = preferenceCategory;
        }
    }

    /**
     * Entry whose summary updateSummary maintains. mPreference is looked up in onCreate only for
     * entries of the current screen, so entries of other screens keep a null preference.
     */
    public class PreferenceKey {
        public String mPreferenceKey;
        public Preference mPreference;
        public Enum mScreenType;
        public boolean mUpdateOnChange;
        public boolean mUpdateOnlyOnFullVersion;

        public PreferenceKey(Enum preferenceScreen, String key, boolean update, boolean updateFullVersion) {
            mScreenType = preferenceScreen;
            mPreferenceKey = key;
            mUpdateOnChange = update;
            mUpdateOnlyOnFullVersion = updateFullVersion;
        }
    }

    /**
     * Explicit removal rule applied in onCreate when isFreeVersion() differs from
     * mVisibleOnFreeVersion. For example, REMOVE_FROM_FREE_VERSION is false, so in a free build
     * true != false and the group is removed, while in a full build false == false keeps it.
     */
    public class PreferenceGroupKeys {
        public static final boolean REMOVE_FROM_FREE_VERSION = false;
        public static final boolean REMOVE_FROM_FULL_VERSION = true;
        Enum mScreenType;
        boolean mVisibleOnFreeVersion;
        String mPreferenceSeparator;
        String mPreferenceCategory;
        String[] mPreferences;

        /**
         * The preferencesCategoryKey argument is stored as the separator key, removed from the
         * screen level, while preferenceCategory names the category whose contents are trimmed.
         */
        public PreferenceGroupKeys(Enum screenType, boolean visibleOnFreeVersion, String preferencesCategoryKey,
                String preferenceCategory, String[] preferences) {
            mScreenType = screenType;
            mVisibleOnFreeVersion = visibleOnFreeVersion;
            mPreferenceSeparator = preferencesCategoryKey;
            mPreferenceCategory = preferenceCategory;
            mPreferences = preferences;
        }
    }

    /**
     * A valid code is treated like a completed purchase of the last SKU, which reruns
     * removePreferences() and shows the thank-you alert; an invalid code only shows a centered
     * toast.
     */
    private void checkLicenseCode(String licenseCode) {
        if (mIabManager.verifyLicenseCode(licenseCode, getPackageName())) {
            Toast toast = Toast.makeText(this, "License code OK", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            onIabPurchaseOk(mIabManager.getLastSKU());
        } else {
            Toast toast = Toast.makeText(this, "License code not valid", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Default logger that subclasses can override; onCreate calls it once at the end.
     */
    protected Logger getAnalytics() {
        return new NullLogger(this);
    }

    /**
     * Default billing manager. Returning it also switches premium clicks to the store listing by
     * clearing mIapBillingVersion, so a subclass override that skips this keeps the in-app unlock
     * dialog.
     */
    protected IabBaseManager getIabManager() {
        mIapBillingVersion = false;
        return new IabBaseManager();
    }

    public void actionShare(View v) {
        CommonActions.actionShare(this, R.string.app_name, StoreSettings.CURRENT_STORE);
    }

    public void actionSupport(View v) {
        CommonActions.actionSupport(this, R.string.app_name, StoreSettings.CURRENT_STORE);
    }

    public void actionVisitUs(View v) {
        // Any failure to start the viewer, such as no app handling the link, is ignored.
        try {
            Uri uri = Uri.parse("http://www.apps-publisher.example/apps");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Free flows without in-app billing open the premium app's store page with the promo tracking
     * trail; mPromoAppsHelper is only created for free builds, so this path relies on that.
     */
    public void actionPremium(View v) {
        if (!mIapBillingVersion) {
            StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, getPremiumPackageName(),
                    mPromoAppsHelper.getGooglePlayTrackTrail());
        } else {
            showIABUnlockDialog();
        }
    }

    public String getPremiumPackageName() {
        return mFlavorConfig.getPremiumPackageName();
    }

    /**
     * Hook called once in onCreate with the selected screen entry, after the XML is loaded and
     * before intent extras are handled.
     */
    public void initScreen(SettingAction settingAction) {

    }

    /**
     * OK and USER_CANCELED get their own titles; every other code falls back to the shared billing
     * error title.
     */
    String getResponseCodeTitle(ResponseCode responseCode) {
        return (responseCode == ResponseCode.OK) ? "Purchase OK" : ((responseCode == ResponseCode.USER_CANCELED)
                ? "Purchase canceled" : BILLING_ERROR_ALERT_TITLE);
    }

    /**
     * Maps four specific codes to tailored text; any other code, including GENERAL_ERROR, gets the
     * generic failure message.
     */
    String getResponseCodeMessage(ResponseCode responseCode) {
        return (responseCode == ResponseCode.BILLING_SERVICE_NOT_READY)
                ? "Pruchase service is not ready. Please, try again later."
                : (responseCode == ResponseCode.PENDING)
                ? "Your purchase is pending, please check your email to verify there is not a problem or wait a few minutes and try again."
                : (responseCode == ResponseCode.USER_CANCELED) ? "Enjoy all free features and if you like it get premium later!"
                : (responseCode == ResponseCode.OK) ? "Thank you! Premium features are unlocked now!"
                : "Your purchase could not be completed. Please,try again later.";
    }

    /**
     * Refreshes every summary that belongs to the current screen and is flagged to update on
     * change, the same filter onSharedPreferenceChanged applies but without a key match.
     */
    public void checkPreferenceInstanceOf() {
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType
                    && mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange) {
                updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
            }
        }
    }

    /**
     * Uses the display density; for example, 10 dip on a screen with density 2.0 gives 20 pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Order matters here: the preferences file and billing manager come first, then the flavor
     * config and initUI, then the screen is loaded, trimmed by version, and finally ads and
     * summaries are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aui_pref_main);
        // The file name must be set before getSharedPreferences() so the manager returns the
        // package-named file rather than its default one.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        mPrefs = getPreferenceManager().getSharedPreferences();
        mIabManager = getIabManager();
        // The billing manager keeps its unlock flags in the same preferences file.
        mIabManager.setSharedPreferences(mPrefs);
        mPrefsGetHelper = new PreferencesGetHelper(this, mPrefs);

        mFlavorConfig = getFlavorConfig();
        // Global store choice set before initUI, so any store action taken later uses this
        // flavor's store.
        StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();
        initUI();
        mAdsHelperInterface = getAdsHelper();
        mAdsHelperInterface.setSharedPrefereces(mPrefs);
        // The activity is passed both as context and as the consent listener, so the consent
        // callbacks below land here.
        mGDPRManager = mAdsHelperInterface.getGDPRManager(this, this);

        // Looks for the screen whose enum name equals the intent action; -1 means no intent, no
        // action or no match.
        int selectedAction = -1;
        if (getIntent() != null && getIntent().getAction() != null) {
            for (int i = 0; i < mSettingActions.length; i++) {
                if (getIntent().getAction().equals(mSettingActions[i].mPreferenceScreen.name())) {
                    selectedAction = i;
                    break;
                }
            }

            if (selectedAction != -1) {
                addPreferencesFromResource(mSettingActions[selectedAction].mPrefXMLResource);
                mCurrentPreferenceScreen = mSettingActions[selectedAction].mPreferenceScreen;
            }
        }

        // Falls back to the first table entry, which also makes the later about-section code run
        // for this screen.
        if (selectedAction == -1) {
            addPreferencesFromResource(mSettingActions[0].mPrefXMLResource);
            mCurrentPreferenceScreen = mSettingActions[0].mPreferenceScreen;
            selectedAction = 0;
        }

        initScreen(mSettingActions[selectedAction]);

        // For each intent extra of this screen whose enum name is a true boolean extra, auto
        // scroll is armed; if several match, the last one's scroll index wins.
        if (getIntent() != null) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                if (mSettingActions[selectedAction].mIntentExtras.length > 0) {
                    for (int i = 0; i < mSettingActions[selectedAction].mIntentExtras.length; i++) {
                        if (b.getBoolean(mSettingActions[selectedAction].mIntentExtras[i].mIntentExtra.name(),
                                false)) {
                            mAutoScrollIndex = mSettingActions[selectedAction].mIntentExtras[i].mAutoScrollIndex;
                            mAutoScroll = true;

                            // A click element of 0 or more simulates tapping the item at that
                            // position in the root screen; -1 is the default and means no click.
                            if (mSettingActions[selectedAction].mIntentExtras[i].mClickElement >= 0) {
                                getPreferenceScreen().onItemClick(null, null,
                                        mSettingActions[selectedAction].mIntentExtras[i].mClickElement, 0);
                            }
                        }
                    }
                }
            }
        }

        setupActionBar();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Only the default screen gets the trailing about block; any copies that came from the XML
        // are removed first so the block is rebuilt at the end of the screen.
        if (selectedAction == 0) {
            Preference preference = preferenceScreen.findPreference("pref_cat_about");
            if (preference != null) {
                ((PreferenceCategory) preference).removeAll();
                preferenceScreen.removePreference(preference);
            }

            preference = preferenceScreen.findPreference("pref_key_version");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }

            preference = preferenceScreen.findPreference("pref_cat_about_separator");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }

            preference = preferenceScreen.findPreference("key_pref_about_separator");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }

            // If EU
            if (isFreeVersion() && mPrefs.getString("pref_region", "UNKNOWN").equals("EU")) {
                preference = new Preference(this);
                preference.setLayoutResource(R.layout.aui_pref_separator);
                preference.setKey("pref_cat_ads_separator_locked");
                preference.setSelectable(false);
                preferenceScreen.addPreference(preference);

                // Ads
                PreferenceCategory cat = new PreferenceCategory(this);
                cat.setKey("pref_cat_ads_preferences_locked");
                cat.setTitle(R.string.ads_preferences);
                preferenceScreen.addPreference(cat);

                Preference localpreference = new Preference(this);
                localpreference.setKey(getString(R.string.pref_ads_preferences));
                localpreference.setTitle(R.string.ads_preferences);
                localpreference.setWidgetLayoutResource(R.layout.aui_pref_action);
                cat.addPreference(localpreference);
            }

            // About section separator (can't be clicked)
            preference = new Preference(this);
            preference.setLayoutResource(R.layout.aui_pref_separator);
            preference.setKey("pref_cat_about_separator");
            preference.setSelectable(false);
            preferenceScreen.addPreference(preference);

            if (generateFollowUs()) {
                PreferenceCategory cat = new PreferenceCategory(this);
                cat.setKey("pref_cat_about");
                cat.setTitle(R.string.pref_follow);
                preferenceScreen.addPreference(cat);

                Icon icon = new Icon(this, R.drawable.logo);
                icon.setKey("visitus");
                icon.setTitle(R.string.get_more_great_apps);
                icon.setSummary(R.string.pref_visitus);
                icon.setWidgetLayoutResource(R.layout.aui_pref_action);
                cat.addPreference(icon);
            }

            // Disabled and unselectable; its summary shows the version, filled in by
            // updateSummary.
            Preference localpreference = new Preference(this);
            localpreference.setKey("pref_key_version");
            localpreference.setLayoutResource(R.layout.aui_pref_version);
            localpreference.setSelectable(false);
            localpreference.setEnabled(false);

            preferenceScreen.addPreference(localpreference);
        }

        // Automatic grouping by key naming. A key "X_locked" is a placeholder and "X" is the real
        // preference, with the suffix stripped at the last underscore. For example, inside
        // category "pref_cat_colors", "pref_color_locked" puts "pref_color" in the free list and
        // the placeholder in the full list.
        if (mPreferenceGroupKeys == null) {
            // These null-category groups collect the locked entries placed directly on the screen
            // rather than inside a category.
            PreferencesGroup prefGroupFreeVersion = new PreferencesGroup(null);
            mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(prefGroupFreeVersion);
            PreferencesGroup prefGroupFullVersion = new PreferencesGroup(null);
            mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(prefGroupFullVersion);

            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference pref = preferenceScreen.getPreference(i);
                String key = pref.getKey();

                // Categories that are not themselves placeholders are scanned for locked children.
                if (key != null && pref instanceof PreferenceCategory && !key.endsWith("_locked")) {
                    PreferencesGroup prefGroupFreeVersionInternal = new PreferencesGroup((PreferenceCategory) pref);
                    PreferencesGroup prefGroupFullVersionInternal = new PreferencesGroup((PreferenceCategory) pref);

                    for (int j = 0; j < ((PreferenceCategory) pref).getPreferenceCount(); j++) {
                        Preference prefInternal = ((PreferenceCategory) pref).getPreference(j);
                        String keyInternal = prefInternal.getKey();

                        if (keyInternal != null && keyInternal.endsWith("_locked")) {
                            // findPreference searches the whole screen. If no real counterpart
                            // exists, only the full-version list gets the placeholder.
                            Preference preferenceReal = findPreference(
                                    keyInternal.substring(0, keyInternal.lastIndexOf("_")));
                            if (preferenceReal != null) {
                                prefGroupFreeVersionInternal.mPreferences.add(preferenceReal);
                            }

                            prefGroupFullVersionInternal.mPreferences.add(prefInternal);
                        }
                    }

                    // Only non-empty groups are kept, because an empty group tells
                    // removePreferences to drop the whole category.
                    if (prefGroupFreeVersionInternal.mPreferences.size() > 0) {
                        mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(prefGroupFreeVersionInternal);
                    }

                    if (prefGroupFullVersionInternal.mPreferences.size() > 0) {
                        mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(prefGroupFullVersionInternal);
                    }
                }

                // Top-level locked keys: a locked category swaps with the real category of the
                // stripped key, and any other locked preference is swapped individually.
                if (key != null && key.endsWith("_locked")) {
                    try {
                        if (pref instanceof PreferenceCategory) {
                            // The free list gets the real category with an empty list, so the
                            // whole category is removed, and the full list gets the placeholder
                            // category. A missing real category yields a null group that
                            // removePreferences skips, and a failed cast is ignored.
                            PreferenceCategory theCat = (PreferenceCategory) findPreference(
                                    key.substring(0, key.lastIndexOf("_")));
                            mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(new PreferencesGroup(theCat));
                            mAutomaticPreferenceGroupsToRemoveOnFullVersion
                                    .add(new PreferencesGroup((PreferenceCategory) pref));
                        } else {
                            Preference preferenceReal = findPreference(key.substring(0, key.lastIndexOf("_")));
                            if (preferenceReal != null) {
                                prefGroupFreeVersion.mPreferences.add(preferenceReal);
                            }

                            prefGroupFullVersion.mPreferences.add(pref);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Initial setup only removes the groups of the current version.
            removePreferences(isFreeVersion() ? mAutomaticPreferenceGroupsToRemoveOnFreeVersion
                    : mAutomaticPreferenceGroupsToRemoveOnFullVersion);
        } else {
            // Explicit rules apply only to entries of the current screen whose visibility flag
            // differs from the current free state.
            for (int i = 0; i < mPreferenceGroupKeys.length; i++) {
                if (isFreeVersion() != mPreferenceGroupKeys[i].mVisibleOnFreeVersion
                        && mCurrentPreferenceScreen == mPreferenceGroupKeys[i].mScreenType) {
                    // The separator is removed from the screen level, and any exception from a
                    // missing key is ignored.
                    if (mPreferenceGroupKeys[i].mPreferenceSeparator != null) {
                        try {
                            getPreferenceScreen()
                                    .removePreference(findPreference(mPreferenceGroupKeys[i].mPreferenceSeparator));
                        } catch (Exception e) {
                        }
                    }

                    if (mPreferenceGroupKeys[i].mPreferenceCategory != null) {
                        try {
                            PreferenceCategory prefCat = (PreferenceCategory) findPreference(
                                    mPreferenceGroupKeys[i].mPreferenceCategory);

                            // With a key list, only those children are removed from the category;
                            // without one, the category is emptied and then removed from the
                            // screen.
                            if (mPreferenceGroupKeys[i].mPreferences != null) {
                                for (int j = 0; j < mPreferenceGroupKeys[i].mPreferences.length; j++) {
                                    try {
                                        prefCat.removePreference(
                                                prefCat.findPreference(mPreferenceGroupKeys[i].mPreferences[j]));
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                prefCat.removeAll();
                                getPreferenceScreen().removePreference(prefCat);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Consent info is requested only for free, locked builds; its callbacks set
        // mGDPRManagerLoaded.
        if (isFreeVersion()) {
            mGDPRManager.requestConsentInfoUpdate();

            // The promo category carries the "_locked" suffix, so the automatic scan already
            // queued it for removal in the full state.
            PreferenceCategory preferencesPromoLWs = (PreferenceCategory) findPreference("pref_cat_morelws_locked");
            mPromoAppsHelper = new PromoAppsHelper(SettingsBasePreferenceActivity.this, mFeaturedFreeAppsFirstRow,
                    mFeaturedFreeAppsSecondRow);

            // setAppNameKeyTrack takes effect only if called before this point, since the value is
            // read nowhere else.
            if (mAppNameKeyTrack != null) {
                mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
            }

            if (preferencesPromoLWs != null) {
                // Featured list
                for (int i = 0; i < mPromoAppsHelper.mFirstAppNameList.length; i++) {
                    PromoAppsHelper.AppData appData = mPromoAppsHelper.mFirstAppNameList[i];
                    Preference localpreference = new Icon(this, appData.resourceIcon);
                    localpreference.setKey(getString(appData.resourcePrefKey));
                    localpreference.setWidgetLayoutResource(R.layout.aui_pref_action);
                    localpreference.setTitle(appData.resourceName);
                    localpreference.setSummary(appData.resourceDescription);
                    preferencesPromoLWs.addPreference(localpreference);
                }

                // Items list
                for (int i = 0; i < mPromoAppsHelper.mSecondAppNameList.length; i++) {
                    PromoAppsHelper.AppData appData = mPromoAppsHelper.mSecondAppNameList[i];
                    Preference localpreference = new Icon(this, appData.resourceIcon);
                    localpreference.setKey(getString(appData.resourcePrefKey));
                    localpreference.setWidgetLayoutResource(R.layout.aui_pref_action);
                    localpreference.setTitle(appData.resourceName);
                    localpreference.setSummary(appData.resourceDescription);
                    preferencesPromoLWs.addPreference(localpreference);
                }

                mPromoAppsHelper.getPreferences();
            }
        } else {
            // Full or unlocked builds hide the main custom layout.
            LinearLayout customPrefLayout = (LinearLayout) findViewById(R.id.mainLayout);
            customPrefLayout.setVisibility(View.GONE);
        }

        // Verify if Premium features are available.
        boolean freeVersion = mIabManager.checkPurchaseState();
        // The three ad containers are handed to the ads helper; removePreferences() hides or shows
        // the same views later.
        LinearLayout _mainAdLayout = ((LinearLayout) findViewById(R.id.mainAdLayout));
        LinearLayout _norlanoAdLayoutContainer = ((LinearLayout) findViewById(R.id.norlanoAdLayoutContainer));
        LinearLayout _adLayoutMargin = ((LinearLayout) findViewById(R.id.adLayoutMargin));
        mAdsHelperInterface.initAds(this, _mainAdLayout, _norlanoAdLayoutContainer, _adLayoutMargin, mPromoAppsHelper);
        // Personalized ads only with collected consent, or outside the EU.
        mAdsHelperInterface.setPersonalized(
                (mPrefs.getBoolean("pref_adpersonal", true) && mPrefs.getBoolean("pref_adconsentcollected", false))
                        || !mPrefs.getString("pref_region", "UNKNOWN").equals("EU"));

        // Ads are requested here only when the billing manager's purchase check returns false.
        if (!freeVersion) {
            mAdsHelperInterface.requestAds();
        }

        // The version entry is filled on resume only, while the ads preferences entry also updates
        // whenever its key changes; both belong to the default screen.
        mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(mSettingActions[0].mPreferenceScreen,
                getString(R.string.pref_key_version), false, false));
        mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(mSettingActions[0].mPreferenceScreen,
                getString(R.string.pref_ads_preferences), true, false));
        // Preferences are resolved only for the current screen; entries of other screens keep a
        // null preference and are never refreshed here.
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mPreferenceKeysToUpdateArrayList.get(i).mScreenType == mCurrentPreferenceScreen) {
                mPreferenceKeysToUpdateArrayList.get(i).mPreference = findPreference(
                        mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey);
            }
        }

        // Set last, and onResume depends on it being non-null.
        mAnalytics = getAnalytics();
    }

    /**
     * On television UI mode the settings and share menu is not inflated, and the base class
     * decides the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Check configuration.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        int uiMode = uiModeManager.getCurrentModeType();

        // Only add the menu in actionbar in non-TV mode.
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        }

        return true;
    }

    /**
     * The banner is destroyed in the free state or after an unlock. The billing manager is
     * disposed, any error is ignored, and the field is nulled.
     */
    @Override
    protected void onDestroy() {
        if (isFreeVersion() || mFreeVersionUnlocked) {
            mAdsHelperInterface.destroyBanner();
        }

        try {
            if (mIabManager != null) {
                mIabManager.dispose();
            }
            mIabManager = null;
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Home defers to the base class and finishes the activity if that did not handle it; the
     * settings item opens support, and share opens the share action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                finish();
            }
        } else if (id == R.id.action_settings) {
            actionSupport(null);
        } else if (id == R.id.action_share) {
            actionShare(null);
        } else {
            return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }

    /**
     * The billing manager gets the first chance at every result; only results it does not handle
     * reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mIabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The change listener is unregistered here, so summaries stop refreshing while paused;
     * onResume registers it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;

        if (isFreeVersion()) {
            mAdsHelperInterface.pauseBanner();
        }

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Hook for clicked keys that match no built-in action and no screen entry.
     */
    public void onPreferenceTreeClick(String key) {
    }

    /**
     * Dispatch order: locked placeholders in the free state, then the consent form, the publisher
     * page, promo apps, screen navigation, and finally the hook. The base class is always called
     * afterwards.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String preferenceKey = "";
        String type = "";

        if (preference != null && preference.getKey() != null) {
            preferenceKey = preference.getKey();
            // The type is the tail from the last underscore: "pref_color_locked" gives "_locked",
            // and a key with no underscore gives an empty type.
            int indexOfLastBar = preferenceKey.lastIndexOf("_");
            if (indexOfLastBar == -1) {
                type = "";
            } else {
                type = preferenceKey.substring(indexOfLastBar);
            }

            // In the unlocked or full state, locked keys fall through to the later checks instead
            // of offering the purchase.
            if ((preferenceKey.equalsIgnoreCase("pref_key_locked") || type.contains("_free")
                    || type.contains("_locked")) && isFreeVersion()) {
                actionPremium(null);
            } else if (preferenceKey.equalsIgnoreCase("pref_ads_preferences")) {
                if (mGDPRManagerLoaded) {
                    mGDPRManager.showConsentForm();
                }
            } else if (preferenceKey.equalsIgnoreCase("visitus")) {
                actionVisitUs(null);
            } else if (mPromoAppsHelper != null && mPromoAppsHelper.checkClick(preferenceKey)) {
                StoreSettings.openStore(this, StoreSettings.CURRENT_STORE,
                        mPromoAppsHelper.getPackage(StoreSettings.CURRENT_STORE, preferenceKey),
                        mPromoAppsHelper.getGooglePlayTrackTrail());
            } else {
                boolean executed = false;
                for (int i = 0; i < mSettingActions.length; i++) {
                    if (mSettingActions[i].mPreferenceKey != null
                            && preferenceKey.equals(mSettingActions[i].mPreferenceKey)) {
                        // Starts a new instance of the same concrete subclass with the screen's
                        // enum name as action, which onCreate then matches.
                        Intent newIntent = new Intent(this, SettingsBasePreferenceActivity.this.getClass());
                        newIntent.setAction(mSettingActions[i].mPreferenceScreen.name());
                        startActivity(newIntent);

                        executed = true;
                        break;
                    }
                }

                if (!executed) {
                    onPreferenceTreeClick(preferenceKey);
                }
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * mIsPaused is cleared before removePreferences() because that method returns early while
     * paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        mAnalytics.logWithTag(getClass().getSimpleName(), "noparams");

        if (isFreeVersion()) {
            mAdsHelperInterface.resumeBanner();
        }
        removePreferences();

        boolean rateDialogShown = false;
        // Rate logic runs only when the active live wallpaper belongs to this package.
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
        if (wallpaperInfo != null && wallpaperInfo.getPackageName().equals(getPackageName())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Rate dialog only when this app is the active live wallpaper.
            if (DialogRate.showDialogRate() && DialogRate.waitTimeEnd() && !mPrefs.getBoolean("nosomore", false)) {
                showRateDialog();
                rateDialogShown = true;
            }

            // Only resumes of the default screen count toward the rate prompt.
            if (mCurrentPreferenceScreen == mSettingActions[0].mPreferenceScreen) {
                DialogRate.incResumeCounter();
            }
        }

        if (isFreeVersion() && mPromoAppsHelper != null) {
            // Promo entries are told not to show their own prompt when the rate dialog just
            // appeared.
            mPromoAppsHelper.addPreferences(!rateDialogShown);
        }

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // One-shot scroll posted 100 ms later, after the list has laid out, to the index chosen in
        // onCreate.
        if (mAutoScroll) {
            mAutoScroll = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(mAutoScrollIndex);
                }
            }, 100);
        }

        // Refreshes summaries of the current screen, skipping entries marked full-version only
        // while the build is free and locked.
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType
                    && (!mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion
                    || (mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion && !isFreeVersion()))) {
                updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
            }
        }
    }

    /**
     * For versionName "2.3" the version summary reads "( v2.3 )". The ads entry reads "Showing
     * relevant Ads" only when consent is collected and personal ads are on. Any exception,
     * including a null preference, leaves the summary unchanged.
     */
    public void updateSummary(PreferenceKey key) {
        if (key.mPreferenceKey.equals(getString(R.string.pref_key_version))) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                key.mPreference.setSummary("( v" + versionName + " )");
            } catch (Exception e) {
            }
        } else if (key.mPreferenceKey.equals(getString(R.string.pref_ads_preferences))) {
            try {
                key.mPreference
                        .setSummary(mPrefs.getBoolean("pref_adconsentcollected", false) && mPrefs.getBoolean(
                                "pref_adpersonal", true) ? "Showing relevant Ads" : "Showing less relevant Ads");
            } catch (Exception e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String prefKey) {
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType
                    && mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange && prefKey
                    .equals(mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey)) {
                if (mPreferenceKeysToUpdateArrayList.get(i).mPreference != null
                        && mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey != null) {
                    updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
                }
            }
        }
    }

    /**
     * The non-null check keeps a second rate dialog from stacking while one is open.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void showRateDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mDialogFragment == null) {
            mDialogFragment = DialogRate.newInstance(R.string.take_a_moment);
            mDialogFragment.show(getFragmentManager(), "ratedialog");
        }
    }

    /**
     * The dialog receives the value stored under the last SKU's key, or an empty string when none
     * is stored.
     */
    void showIABUnlockDialog() {
        if (mDialogFragmentIABUnlock == null) {
            mDialogFragmentIABUnlock = DialogIabUnlock.newInstance(R.string.unlock_version_title,
                    mPrefs.getString(mIabManager.getLastSKU(), ""));
            mDialogFragmentIABUnlock.show(getFragmentManager(), "iabunlockdialog");
        }
    }

    /**
     * Rating also sets the never-show flag, so the prompt stops, and then opens this package's
     * store page.
     */
    @Override
    public void doRateClick() {
        doNeverShowClick();
        StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, getPackageName());
        mDialogFragment = null;
    }

    @Override
    public void doNeverShowClick() {
        // commit writes synchronously, so the flag is stored before the dialog goes away.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("nosomore", true);
        editor.commit();
        mDialogFragment = null;
    }

    @Override
    public void doMaybeClick() {
        mDialogFragment = null;
    }

    /**
     * Starts the purchase flow for the last SKU; the result arrives through onActivityResult and
     * the billing callbacks below.
     */
    @Override
    public void doBuyClick() {
        mIabManager.purchaseItem(mIabManager.getLastSKU());
        mDialogFragmentIABUnlock = null;
    }

    @Override
    public void doMaybeBuyLaterClick() {
        mDialogFragmentIABUnlock = null;
    }

    /**
     * For example, a free flavor returns true until a purchase unlocks it, while a full flavor
     * always returns false.
     */
    public boolean isFreeVersion() {
        return mFlavorConfig.isFreeVersion() && !mFreeVersionUnlocked;
    }

    /**
     * For each group: with preferences, removes each one from its category, or from the screen
     * when the category is null; with none, removes the whole category. Errors are ignored per
     * item.
     */
    void removePreferences(ArrayList<PreferencesGroup> list) {
        PreferenceScreen scr = getPreferenceScreen();
        for (int i = 0; i < list.size(); i++) {
            PreferencesGroup prefGroup = list.get(i);

            PreferenceCategory cat = prefGroup.mPreferenceCategory;

            if (prefGroup.mPreferences.size() > 0) {
                for (int j = 0; j < prefGroup.mPreferences.size(); j++) {
                    try {
                        if (cat != null) {
                            cat.removePreference(prefGroup.mPreferences.get(j));
                        } else {
                            scr.removePreference(prefGroup.mPreferences.get(j));
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                if (cat != null) {
                    try {
                        scr.removePreference(cat);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Mirror of removePreferences(list): re-adds each preference to its category or the screen, or
     * the whole category when the group is empty.
     */
    void addRemovedPreferennces(ArrayList<PreferencesGroup> list) {
        PreferenceScreen scr = getPreferenceScreen();
        for (int i = 0; i < list.size(); i++) {
            PreferencesGroup prefGroup = list.get(i);

            PreferenceCategory cat = prefGroup.mPreferenceCategory;

            if (prefGroup.mPreferences.size() > 0) {
                for (int j = 0; j < prefGroup.mPreferences.size(); j++) {
                    try {
                        if (cat != null) {
                            cat.addPreference(prefGroup.mPreferences.get(j));
                        } else {
                            scr.addPreference(prefGroup.mPreferences.get(j));
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                if (cat != null) {
                    try {
                        scr.addPreference(cat);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Swaps the hidden sets only when the purchase state changes. Both lists are removed first,
     * then the free list is restored on unlock or the full list is restored on relock, so exactly
     * one set stays hidden.
     */
    void removePreferences() {
        if (mIsPaused) {
            return;
        }
        boolean oldValue = mFreeVersionUnlocked;
        mFreeVersionUnlocked = mIabManager.checkPurchaseState();
        if (mFreeVersionUnlocked != oldValue) {
            // Removing both lists before re-adding one keeps a preference from being added twice
            // when the state flips.
            removePreferences(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
            removePreferences(mAutomaticPreferenceGroupsToRemoveOnFullVersion);

            LinearLayout customPrefLayout = (LinearLayout) findViewById(R.id.mainLayout);
            LinearLayout _mainAdLayout = ((LinearLayout) findViewById(R.id.mainAdLayout));
            LinearLayout _norlanoAdLayoutContainer = ((LinearLayout) findViewById(R.id.norlanoAdLayoutContainer));
            LinearLayout _adLayoutMargin = ((LinearLayout) findViewById(R.id.adLayoutMargin));

            // Unlocking: the billing manager writes the unlocked values, the real preferences come
            // back, and the custom and ad layouts are hidden.
            if (mFreeVersionUnlocked) {
                mIabManager.setUnLockedPreferencesValues();
                addRemovedPreferennces(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);

                customPrefLayout.setVisibility(View.GONE);
                if (!mIsPaused) {
                    mAdsHelperInterface.pauseBanner();
                }

                _mainAdLayout.setVisibility(View.GONE);
                _norlanoAdLayoutContainer.setVisibility(View.GONE);
                _adLayoutMargin.setVisibility(View.GONE);
            } else {
                mIabManager.setLockedPreferencesValues();
                addRemovedPreferennces(mAutomaticPreferenceGroupsToRemoveOnFullVersion);

                customPrefLayout.setVisibility(View.VISIBLE);
                if (!mIsPaused) {
                    mAdsHelperInterface.requestAds();
                    mAdsHelperInterface.resumeBanner();
                }

                _adLayoutMargin.setVisibility(View.VISIBLE);
            }

            try {
                SharedPreferences.Editor prefEditor = mPrefs.edit();
                // Counts the state changes: a stored 0, or a missing value, becomes 1 after the
                // first change.
                prefEditor.putInt(getString(R.string.key_pref_check_purchase_state),
                        (mPrefs.getInt(getString(R.string.key_pref_check_purchase_state), 0)) + 1);
                prefEditor.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The stored string is parsed as an integer index into the array; for example, a stored "2"
     * shows the third entry. The default comes from the "<key>_defaultvalue" string resource.
     */
    protected void setSelectedEntryOnSummary(String preferenceKey, int resourceId) {
        int defaultValueResourceIndex = getResources().getIdentifier(preferenceKey + "_defaultvalue", "string",
                getPackageName());
        String[] colorsNameResourceArray = AttributesHelper.getArrayResourcesStringValues(this, resourceId);
        int defaultIntValue = Integer.valueOf(mPrefs.getString(preferenceKey, getString(defaultValueResourceIndex)));
        findPreference(preferenceKey).setSummary(colorsNameResourceArray[defaultIntValue]);
    }

    /**
     * Radio-group behavior over checkboxes: for keys a, b and c with b selected, b is checked and
     * stored true, and a and c false. The optional group key stores the selected key's name.
     */
    protected void refreshCheckGroupPreference(String[] prefKeysArray, String selectedPrefKey, String groupPref) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < prefKeysArray.length; i++) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKeysArray[i]);
            if (prefKeysArray[i].equals(selectedPrefKey)) {
                pref.setChecked(true);
                editor.putBoolean(prefKeysArray[i], true);
            } else {
                pref.setChecked(false);
                editor.putBoolean(prefKeysArray[i], false);
            }
        }

        if (groupPref != null) {
            editor.putString(groupPref, selectedPrefKey);
        }
        editor.commit();
    }

    /**
     * If the given key is on, every other key in the group is turned off. Otherwise, when
     * allowNotOneChecked is true and no other key is on, the given key is turned back on so the
     * group never ends up empty.
     */
    protected void verifyCheckboxGroup(String preferenceKey, String[] preferencesKeys, boolean allowNotOneChecked) {
        int defaultIntValue = getResources().getIdentifier(preferenceKey + "_defaultvalue", "string", getPackageName());

        if (mPrefs.getBoolean(preferenceKey, Boolean.valueOf(getString(defaultIntValue)))) {
            // One active:
            SharedPreferences.Editor editor = mPrefs.edit();
            for (int i = 0; i < preferencesKeys.length; i++) {
                if (!preferencesKeys[i].equals(preferenceKey)) {
                    editor.putBoolean(preferencesKeys[i], false);

                    CheckBoxPreference pref = (CheckBoxPreference) findPreference(preferencesKeys[i]);
                    pref.setChecked(false);
                }
            }
            editor.commit();
        } else if (allowNotOneChecked) {
            // No one active:
            boolean isOne = false;

            // Each key's default comes from its own "_defaultvalue" resource, parsed as a boolean.
            for (int i = 0; i < preferencesKeys.length; i++) {
                defaultIntValue = getResources().getIdentifier(preferencesKeys[i] + "_defaultvalue", "string",
                        getPackageName());

                if (preferenceKey.equals(preferencesKeys[i])) {
                    continue;
                }

                if (mPrefs.getBoolean(preferencesKeys[i], Boolean.valueOf(getString(defaultIntValue)))) {
                    isOne = true;
                }
            }

            if (!isOne) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(preferenceKey, true);
                editor.commit();

                CheckBoxPreference pref = (CheckBoxPreference) findPreference(preferenceKey);
                pref.setChecked(true);
            }
        }
    }

    /**
     * A key never stored counts as on because the default is true. Once one key is found on, the
     * flag stays set; if none is on, activePref is turned on.
     */
    protected void verifyAlmostOneCheckIsActive(String activePref, String[] prefKeysArray) {
        boolean someoneHasActive = false;

        // Ensure one is active
        for (int i = 0; i < prefKeysArray.length; i++) {
            if (someoneHasActive || mPrefs.getBoolean(prefKeysArray[i], true)) {
                someoneHasActive = true;
            }
        }

        if (!someoneHasActive) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(activePref, true);

            CheckBoxPreference pref = (CheckBoxPreference) findPreference(activePref);
            pref.setChecked(true);
            editor.commit();
        }
    }

    /**
     * Same check with a per-key default: index i of the defaults array is the fallback for key i,
     * so it must be at least as long as the key array.
     */
    protected void verifyAlmostOneCheckIsActive(String activePref, String[] prefKeysArray,
            boolean[] prefKeysArrayDefaultValues) {
        boolean someoneHasActive = false;
        // Ensure one is active
        for (int i = 0; i < prefKeysArray.length; i++) {
            if (someoneHasActive || mPrefs.getBoolean(prefKeysArray[i], prefKeysArrayDefaultValues[i])) {
                someoneHasActive = true;
            }
        }

        if (!someoneHasActive) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(activePref, true);

            CheckBoxPreference pref = (CheckBoxPreference) findPreference(activePref);
            pref.setChecked(true);
            editor.commit();
        }
    }

    /**
     * Forces the preference on, both in storage and in the visible checkbox.
     */
    protected void alwaysSetChecked(String activePref) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(activePref, true);

        CheckBoxPreference pref = (CheckBoxPreference) findPreference(activePref);
        pref.setChecked(true);
        editor.commit();
    }

    /**
     * Opens another screen of this same subclass; onCreate selects it by matching the enum name
     * against the action.
     */
    protected void openPreferenceScreen(Enum action) {
        Intent intent = new Intent(this, SettingsBasePreferenceActivity.this.getClass());
        intent.setAction(action.name());
        startActivity(intent);
    }

    /**
     * Reads an integer, with the default parsed from "<key>_defaultvalue"; a stored 75 with
     * isPercentage shows "75%", and without it shows "75".
     */
    protected void setSeekbarSummary(String preferenceKey, boolean isPercentage) {
        String percentageSymbol = "";
        String currentValue = "";
        int defaultIntValue = getResources().getIdentifier(preferenceKey + "_defaultvalue", "string", getPackageName());

        if (isPercentage) {
            percentageSymbol = "%";
        }

        currentValue = String.valueOf(mPrefs.getInt(preferenceKey, Integer.valueOf(getString(defaultIntValue))));
        findPreference(preferenceKey).setSummary(currentValue + percentageSymbol);
    }

    protected void setSelectedEntryOnSummary(String preferenceKey, int resourceEntryIdPrefArray,
            int resourceEntryIdPrefArrayValues) {
        // The default value is read from the string resource: preference key + _defaultvalue
        int defaultValueResourceIndex = getResources().getIdentifier(preferenceKey + "_defaultvalue", "string",
                getPackageName());
        // The values array is searched for the stored value, and the entry at the same index in
        // the entries array is shown. For example, a value "fast" at index 1 shows entry 1, and no
        // match falls back to entry 0.
        String[] arrayPrefs = AttributesHelper.getArrayResourcesStringValues(this, resourceEntryIdPrefArray);
        String[] arrayKeys = AttributesHelper.getArrayResourcesStringValues(this, resourceEntryIdPrefArrayValues);
        String defaultValue = mPrefs.getString(preferenceKey, getString(defaultValueResourceIndex));

        int index = 0;
        for (int i = 0; i < arrayKeys.length; i++) {
            if (arrayKeys[i].equals(defaultValue)) {
                index = i;
                break;
            }
        }

        findPreference(preferenceKey).setSummary(arrayPrefs[index]);
    }

    /**
     * Only read during onCreate's promo setup, so it must be called before that point.
     */
    public void setAppNameKeyTrack(String key) {
        mAppNameKeyTrack = key;
    }

    String mAppNameKeyTrack;

    /**
     * Links a boolean intent extra to a scroll position and an optional click. The shorter
     * constructors use scroll index 0 and click -1, which means no click.
     */
    public class SettingIntentExtra {
        public Enum mIntentExtra;
        public int mAutoScrollIndex;
        public int mClickElement;

        public SettingIntentExtra(Enum intentExtra) {
            this(intentExtra, 0, -1);
        }

        public SettingIntentExtra(Enum intentExtra, int autoScrollIndex) {
            this(intentExtra, autoScrollIndex, -1);
        }

        public SettingIntentExtra(Enum intentExtra, int autoScrollIndex, int clickElement) {
            mIntentExtra = intentExtra;
            mAutoScrollIndex = autoScrollIndex;
            mClickElement = clickElement;
        }
    }

    /**
     * Interstitial events need no handling on this screen.
     */
    @Override
    public void onInterstitialClosed() {
    }

    @Override
    public void onInterstitialLoaded() {
    }

    @Override
    public void onInterstitialOpened() {
    }

    // IabListener
    @Override
    public void onIabPurchaseNotLaunched() {
        // Posting to the UI thread keeps the alert on the main thread whatever thread the billing
        // manager calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert(BILLING_ERROR_ALERT_TITLE, getResponseCodeMessage(ResponseCode.GENERAL_ERROR));
            }
        });
    }

    @Override
    public void onIabPurchaseOk(String packageName) {
        // removePreferences() re-queries the purchase state; while paused it returns early, and
        // the swap then happens on the next onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removePreferences();
                showAlert("Purchase Verified!", "Thank you for your support!");
            }
        });
    }

    @Override
    public void onIabPurchaseNotOK(ResponseCode responseCode) {
        // Same code within ten seconds is suppressed: a repeat 4 s after the last alert is
        // dropped, while a different code or a repeat after 10 s is shown. The nested assignment
        // records the code only when an alert is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Won't show the exact same error more than once within ten seconds.
                long tenSecondsMillis = 10000;
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - mLastShowAlertTimestamp >= (tenSecondsMillis)
                        || mLastResponseCode != responseCode) {
                    mLastShowAlertTimestamp = currentTimeMillis;

                    showAlert(BILLING_ERROR_ALERT_TITLE, getResponseCodeMessage(mLastResponseCode = responseCode));
                }
            }
        });
    }

    @Override
    public void onIabPromocodeVerified(boolean success) {
        // On success a bottom toast appears and the screen is refreshed as after a purchase; on
        // failure only a centered toast is shown.
        if (success) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.promocode_verification_ok),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();

            onIabPreferencesUpdated();
        } else {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.promocode_verification_negative),
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    @Override
    public void onIabPreferencesUpdated() {
        // Refreshes on the UI thread, since removePreferences() changes views and preferences.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removePreferences();
            }
        });
    }

    /**
     * Cancelable alert with a single OK button that closes it.
     */
    void showAlert(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title).setCancelable(true);
        bld.setMessage(message);
        bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = bld.create();
        alert.show();
    }

    // GDPR
    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        mGDPRManagerLoaded = true;
    }

    @Override
    public void onConsentInfoUpdated(GDPRBaseManager.ConsentStatusMapped consentStatus) {
        mGDPRManagerLoaded = true;
    }

    /**
     * Stores the user's choice and marks the user as EU with consent collected, then reloads ads
     * only if personalization changed. For example, before = false (no consent yet) and a
     * personalized choice gives true, so ads are re-requested.
     */
    @Override
    public void onConsentForm(GDPRBaseManager.ConsentStatusMapped consentStatus) {
        mGDPRManager.setConsentStatus(consentStatus);

        // The previous state needs both flags, matching the personalization rule used in onCreate.
        boolean before = mPrefs.getBoolean("pref_adpersonal", true)
                && mPrefs.getBoolean("pref_adconsentcollected", false);

        SharedPreferences.Editor editor = mPrefs.edit();
        // Change state:
        editor.putString("pref_region", "EU");
        editor.putBoolean("pref_adpersonal", consentStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
        editor.putBoolean("pref_adconsentcollected", true);
        // Check again in 24hs.
        editor.putLong("pref_regionnextchecktime", System.currentTimeMillis() + 24 * 60 * 60 * 1000);

        // Writing this key triggers onSharedPreferenceChanged while the listener is registered,
        // which refreshes the ads entry summary.
        editor.putBoolean(getResources().getString(R.string.pref_ads_preferences),
                consentStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);

        editor.commit();

        mAdsHelperInterface.setPersonalized(consentStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
        // Compares the old combined state with the new personal flag; consent collected is now
        // always true, so this matches the new combined state.
        if (before != mPrefs.getBoolean("pref_adpersonal", true)) {
            mAdsHelperInterface.requestAds();
        }
    }
}
