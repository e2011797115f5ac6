/*
 * Keeps a catalogue of promoted apps and rotates them through a preference category on a settings
 * screen and through a banner, opening a store page or a web page when one is picked. The
 * constructors turn the caller's AppName arrays into two AppData lists, mFirstAppNameList and
 * mSecondAppNameList, by looking each name up in appMap. Later methods index those lists with
 * counters, two of which are static and so shared by every instance. getPreferences must run
 * before addPreferences, because it is what stores each entry's Icon preference in
 * AppData.preferenceIcon. Clicks map back to a package through the preference key strings, and
 * store links carry a referrer trail built once from the host app's package name and the campaign.
 */
package com.norlano.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.norlano.ui.AppCompatPreferenceActivity;
import com.norlano.ui.R;
import com.norlano.ui.preferences.Icon;

import java.util.HashMap;

/**
 * Holds per-instance rotation state on top of the static counters. Methods that touch the
 * preference screen need the first constructor, because only that one sets
 * mAppCompatPreferenceActivity.
 */
public class PromoAppsHelper {

    /**
     * Shared by all instances. Each getCurrentAppLinkKey call raises it and reduces it modulo the
     * first list's length to pick the current app, so the rotation carries on across helpers
     * within the process.
     */
    static int mActivityResumeCount = 0;
    /**
     * Shared by all instances. addPreferences takes it modulo each list's length to pick which
     * pair of preferences to show, then raises it by one.
     */
    static int mPreferencesResumeCount = 0;

    /**
     * Apps for the first preference slot, the banner's first stretch and the single-app getters.
     * It is filled from appMap in the caller's order, so it holds the same AppData objects as the
     * map.
     */
    public AppData[] mFirstAppNameList;
    /**
     * Apps that follow the first list in the banner cycle and fill the second preference slot. It
     * stays null when the first constructor gets a null banner array, and it is always null from
     * the second constructor.
     */
    public AppData[] mSecondAppNameList;

    /**
     * Starts at -2, as each new cycle does, so that the first banner call shows the web entry.
     */
    int mCurrentAppIndex = -2;

    /**
     * Index into mFirstAppNameList that the icon, name and summary getters read;
     * getCurrentAppLinkKey and addPreferences set it.
     */
    int mCurrentFirstAppIndex = 0;
    /**
     * Index into mSecondAppNameList chosen by the last addPreferences call.
     */
    int mCurrentSecondAppIndex = 0;
    /**
     * Cached referrer fragment. While it is empty, getGooglePlayTrackTrail builds it on its next
     * call.
     */
    String mGooglePlayTrackTrail = "";
    /**
     * Campaign label: "settings" from the first constructor, "welcome" from the second. Banner
     * clicks prefix it with b_.
     */
    String mCampaign;
    /**
     * Short app identifier placed in the referrer; extractAppNameKeyTrack fills it once.
     */
    String mAppNameKeyTrack = "";
    /**
     * Banner entry with no preference key and null package names. Its null packageName is what
     * makes onBannerClick open the web page instead of a store.
     */
    AppData mAppNORLANOWeb = new AppData(-1, R.string.norlano_web_banner_title, R.string.norlano_web_banner_summary, R.drawable.logo, null, null);

    /**
     * Used to start activities and read strings; in the first constructor it is the preference
     * activity itself.
     */
    Context mContext;
    AppCompatPreferenceActivity mAppCompatPreferenceActivity;

    /**
     * Preferences found by getPreferences, packed to the front. Slots after the last one found
     * stay null.
     */
    Icon[] mFeaturedAppsPreferences;

    /**
     * Every constant below has an entry in appMap. A new constant needs a matching put, or
     * appMap.get returns null and the lists hold null entries.
     */
    public enum AppName {
        FIREWORKS,
        CHRISTMAS_COUNTDOWN,
        CHRISTMAS_SANTA,
        XMAS_3D_TREE,
        NEW_YEAR_COUNTDOWN,
        HEARTS,
        NEW_YEAR_COUNTDOWN_SNOW,
        NATURE_TREE,
        WEATHER_CLOCK,
        DEPTH_BEAM,
        SPARKS,
        HALLOWEEN_LIGHTS,
        LTTLE_WITCH,
        ZOMBIE_DARE,
        HALLOWEEN_GREETING_CARDS,
        CHRISTMAS_TIME,
        NEW_YEAR_FIREWORKS,
        NEW_YEAR_SNOW,
        NEW_YEAR,
        HAPPY_NEW_YEAR,
        VALENTINESDAY,
        SOLAR_CLOCK,
        FLOWERS,
        PLUMINTUS,

        CHRISTMAS_COUNTDOWN_FULL,
        CHRISTMAS_SANTA_FULL,
        XMAS_3D_TREE_FULL,
        NEW_YEAR_COUNTDOWN_FULL,
        HEARTS_FULL,
        NEW_YEAR_COUNTDOWN_SNOW_FULL,
        NATURE_TREE_FULL,
        HALLOWEEN_LIGHTS_FULL,
        LTTLE_WITCH_FULL,
        HALLOWEEN_WORLD,
        CHRISTMAS_TIME_FULL,
        NEW_YEAR_SNOW_FULL,
        NEW_YEAR_FULL,
        HAPPY_NEW_YEAR_FULL,
        VALENTINESDAY_FULL,
    };

    /**
     * Built per instance, because AppData is an inner class that needs an enclosing helper, so a
     * preferenceIcon set on one helper's entries is not seen by another. Each entry gives the
     * preference key, name, summary and icon resource ids, then the default package and the
     * package for the AMAZON store. Some second slots hold a web address rather than a package.
     */
    public HashMap<AppName, AppData> appMap = new HashMap<AppName, AppData>() {
        {
            put(AppName.FIREWORKS, new AppData(R.string.pref_appkey_fireworks, R.string.app_name_fireworks, R.string.app_summary_fireworks, R.drawable.ic_app_fireworks, "com.norlano.lw.newyears.lite","com.norlano.lw.newyears.lite.amz"));
            put(AppName.CHRISTMAS_COUNTDOWN, new AppData(R.string.pref_appkey_christmas_countdown, R.string.app_name_christmas_countdown, R.string.app_summary_christmas_countdown, R.drawable.ic_app_christmas_countdown, "com.norlano.lw.clockdown.lite.gle","com.norlano.lw.clockdown.lite.gle"));
            put(AppName.CHRISTMAS_SANTA, new AppData(R.string.pref_appkey_christmas_santa, R.string.app_name_christmas_santa, R.string.app_summary_christmas_santa, R.drawable.ic_app_christmas_santa, "com.norlano.lw.santami.lite.gle", "com.norlano.lw.santami.lite.amz"));
            put(AppName.XMAS_3D_TREE, new AppData(R.string.pref_appkey_xmas_3d_tree, R.string.app_name_xmas_3d_tree, R.string.app_summary_xmas_3d_tree, R.drawable.ic_app_xmas_3d_tree, "com.norlano.lw.xmastree.lite","com.norlano.lw.xmastree.lite"));
            put(AppName.NEW_YEAR_COUNTDOWN, new AppData(R.string.pref_appkey_new_year_countdown, R.string.app_name_new_year_countdown, R.string.app_summary_new_year_countdown, R.drawable.ic_app_new_year_countdown, "com.norlano.lw.newyearscountdown.free", "com.norlano.lw.newyearscountdown.free"));
            put(AppName.HEARTS, new AppData(R.string.pref_appkey_hearts, R.string.app_name_hearts, R.string.app_summary_hearts, R.drawable.ic_app_hearts, "com.norlano.lw.valentines.gle.lite", "com.norlano.lw.valentines.amz.lite"));
            put(AppName.NEW_YEAR_COUNTDOWN_SNOW, new AppData(R.string.pref_appkey_new_year_countdown_snow, R.string.app_name_new_year_countdown_snow, R.string.app_summary_new_year_countdown_snow, R.drawable.ic_app_new_year_countdown_snow_free, "com.norlano.lw.clockdown.lite.gle","com.norlano.lw.clockdown.lite.gle"));
            put(AppName.FLOWERS, new AppData(R.string.pref_appkey_flowers, R.string.app_name_flowers, R.string.app_summary_flowers, R.drawable.ic_app_flowers, "com.norlano.lw.flowers", "http://www.studio-apps.example/apps/Flowers"));
            put(AppName.SOLAR_CLOCK, new AppData(R.string.pref_appkey_solar_clock, R.string.app_name_solar_clock, R.string.app_summary_solar_clock, R.drawable.ic_app_solar_clock, "com.norlano.utility.solarclock.gle", "http://www.studio-apps.example/apps/Solar_Clock_Circadian_Rhythm"));

            // Every _FULL entry is built with -1 as its key. getPreferences skips such entries, so
            // they never get a preference on the screen.
            put(AppName.CHRISTMAS_COUNTDOWN_FULL, new AppData(-1, R.string.app_name_christmas_countdown_full, R.string.app_summary_christmas_countdown_full, R.drawable.ic_app_christmas_countdown_full, "com.norlano.lw.christmascountdown.gle", "com.norlano.lw.christmascountdown.gle"));
            put(AppName.CHRISTMAS_SANTA_FULL, new AppData(-1, R.string.app_name_christmas_santa_full, R.string.app_summary_christmas_santa_full, R.drawable.ic_app_christmas_santa, "com.norlano.lw.santami.hd.gle", "com.norlano.lw.santami.hd.amz"));
            put(AppName.XMAS_3D_TREE_FULL, new AppData(-1, R.string.app_name_xmas_3d_tree_full, R.string.app_summary_xmas_3d_tree_full, R.drawable.ic_app_xmas_3d_tree, "com.norlano.lw.xmastree", "com.norlano.lw.xmastree"));
            put(AppName.NEW_YEAR_COUNTDOWN_FULL, new AppData(-1, R.string.app_name_new_year_countdown_full, R.string.app_summary_new_year_countdown_full, R.drawable.ic_app_new_year_countdown , "com.norlano.lw.newyearscountdown.full", "com.norlano.lw.newyearscountdown.full"));
            put(AppName.HEARTS_FULL, new AppData(-1, R.string.app_name_hearts_full, R.string.app_summary_hearts_full, R.drawable.ic_app_hearts, "com.norlano.lw.valentines.gle", "com.norlano.lw.valentines.amz"));
            put(AppName.NEW_YEAR_COUNTDOWN_SNOW_FULL, new AppData(-1, R.string.app_name_new_year_countdown_snow_full, R.string.app_summary_new_year_countdown_snow_full, R.drawable.ic_app_new_year_countdown_snow_full, "com.norlano.lw.christmascountdown.gle", "com.norlano.lw.christmascountdown.gle"));

            // Passing false marks the entry not free. For entries whose key is -1, free is false
            // whatever is passed.
            put(AppName.WEATHER_CLOCK, new AppData(R.string.pref_appkey_weather, R.string.app_name_weather, R.string.app_summary_weather, R.drawable.ic_app_weather, "com.norlano.lw.clockdown.gle","com.norlano.lw.clockdown.amz", false));
            put(AppName.DEPTH_BEAM, new AppData(R.string.pref_appkey_depthbeam, R.string.app_name_depthbeam, R.string.app_summary_depthbeam, R.drawable.ic_app_depthbeam, "com.norlano.lw.depthbeam", "com.norlano.lw.depthbeam.amz"));
            put(AppName.SPARKS, new AppData(R.string.pref_appkey_sparks, R.string.app_name_sparks, R.string.app_summary_sparks, R.drawable.ic_app_sparks, "com.norlano.lw.nexus4dots", "http://www.studio-apps.example/apps/Sparks"));

            put(AppName.NATURE_TREE_FULL, new AppData(-1, R.string.app_name_nature_tree_full, R.string.app_summary_nature_tree_full, R.drawable.ic_app_nature_tree_full, "com.norlano.lw.naturemagictree.full", "http://www.studio-apps.example/apps/Nature_Tree"));
            put(AppName.NATURE_TREE, new AppData(R.string.pref_appkey_nature, R.string.app_name_nature_tree_free, R.string.app_summary_nature_tree_free, R.drawable.ic_app_nature_tree_free, "com.norlano.lw.naturemagictree.free", "http://www.studio-apps.example/apps/Nature_Tree"));

            put(AppName.HALLOWEEN_LIGHTS_FULL, new AppData(-1, R.string.app_name_halloween_lights_full, R.string.app_summary_halloween_lights_full, R.drawable.ic_app_halloween_lights_full, "com.norlano.livewallpaper.halloweenworldii", "com.norlano.livewallpaper.halloweenworldii"));
            put(AppName.HALLOWEEN_LIGHTS, new AppData(R.string.pref_appkey_halloween_lights, R.string.app_name_halloween_lights_free, R.string.app_summary_halloween_lights_free, R.drawable.ic_app_halloween_lights, "com.norlano.livewallpaper.trial.halloweenworldii", "http://www.studio-apps.example/apps/Halloween_Lights"));

            put(AppName.LTTLE_WITCH_FULL, new AppData(-1, R.string.app_name_little_witch_full, R.string.app_summary_little_witch_full, R.drawable.ic_app_little_witch, "com.norlano.lw.halloweenfly.gle", "com.norlano.lw.halloweenfly.amz"));
            put(AppName.LTTLE_WITCH, new AppData(R.string.pref_appkey_little_witch, R.string.app_name_little_witch_free, R.string.app_summary_little_witch_free, R.drawable.ic_app_little_witch, "com.norlano.lw.halloweenfly.lite.gle", "http://www.studio-apps.example/apps/Halloween_Fly"));

            put(AppName.HALLOWEEN_WORLD, new AppData(R.string.pref_appkey_halloween_world, R.string.app_name_halloween_world, R.string.app_summary_halloween_world, R.drawable.ic_app_halloween_world, "com.norlano.livewallpaper.halloweenworlds","com.norlano.livewallpaper.halloweenworlds", false));

            put(AppName.ZOMBIE_DARE, new AppData(R.string.pref_appkey_zombie_dare, R.string.app_name_zombie_dare, R.string.app_summary_zombie_dare, R.drawable.ic_app_zombie_dare_halloween_seasson, "com.norlano.game.halloweenminigames","http://www.studio-apps.example/apps/Zombie_Dare"));
            put(AppName.HALLOWEEN_GREETING_CARDS, new AppData(R.string.pref_appkey_halloween_greetings_cards, R.string.app_name_halloween_greetings_cards, R.string.app_summary_halloween_greetings_cards, R.drawable.ic_app_halloween_greetings_cards, "com.norlano.ecards.halloweenworlds", "com.norlano.ecards.halloweenworlds"));

            put(AppName.CHRISTMAS_TIME_FULL, new AppData(-1, R.string.app_name_christmas_time_full, R.string.app_summary_christmas_time_full, R.drawable.ic_app_christmas_time_full, "com.norlano.lw.christmassymbols.full", "http://www.studio-apps.example/apps/Christmas_time"));
            put(AppName.CHRISTMAS_TIME, new AppData(R.string.pref_appkey_christmas_time, R.string.app_name_christmas_time_free, R.string.app_summary_christmas_time_free, R.drawable.ic_app_christmas_time, "com.norlano.lw.christmassymbols.free", "http://www.studio-apps.example/apps/Christmas_time"));

            put(AppName.NEW_YEAR_FIREWORKS, new AppData(R.string.pref_appkey_new_year_fireworks, R.string.app_name_new_year_fireworks, R.string.app_summary_new_year_fireworks, R.drawable.ic_app_new_year_fireworks, "com.norlano.lw.newyears.lite","com.norlano.lw.newyears.lite.amz"));
            put(AppName.NEW_YEAR_SNOW, new AppData(R.string.pref_appkey_new_year_countdown_snow, R.string.app_name_new_year_snow, R.string.app_summary_new_year_snow, R.drawable.ic_app_new_year_snow_free, "com.norlano.lw.clockdown.lite.gle","com.norlano.lw.clockdown.lite.gle"));
            put(AppName.NEW_YEAR_SNOW_FULL, new AppData(-1, R.string.app_name_new_year_snow_full,R.string.app_summary_new_year_snow_full, R.drawable.ic_app_new_year_snow_full, "com.norlano.lw.christmascountdown.gle", "com.norlano.lw.christmascountdown.gle"));

            put(AppName.NEW_YEAR, new AppData(R.string.pref_appkey_new_year, R.string.app_name_new_year, R.string.app_summary_new_year, R.drawable.ic_app_new_year_free, "com.norlano.lw.newyearscountdown.free", "com.norlano.lw.newyearscountdown.free"));
            put(AppName.NEW_YEAR_FULL, new AppData(-1, R.string.app_name_new_year_full, R.string.app_summary_new_year_full, R.drawable.ic_app_new_year_full, "com.norlano.lw.newyearscountdown.full", "com.norlano.lw.newyearscountdown.full"));

            put(AppName.PLUMINTUS, new AppData(R.string.pref_appkey_plumintus, R.string.app_name_plumintus, R.string.app_summary_plumintus, R.drawable.ic_app_plumintus, "com.norlano.games.plumintus", "http://www.studio-apps.example/apps/Plumintus"));

            put(AppName.HAPPY_NEW_YEAR, new AppData(R.string.pref_appkey_happy_new_year, R.string.app_name_happy_new_year, R.string.app_summary_happy_new_year, R.drawable.ic_app_happy_new_year_free, "com.norlano.lw.newyearscountdown.free", "com.norlano.lw.newyearscountdown.free"));
            put(AppName.HAPPY_NEW_YEAR_FULL, new AppData(-1, R.string.app_name_happy_new_year_full, R.string.app_summary_happy_new_year_full, R.drawable.ic_app_happy_new_year_full, "com.norlano.lw.newyearscountdown.full", "com.norlano.lw.newyearscountdown.full"));

            put(AppName.VALENTINESDAY, new AppData(R.string.pref_appkey_valentinesday, R.string.app_name_valentinesday, R.string.app_summary_hearts, R.drawable.ic_app_hearts, "com.norlano.lw.valentines.gle.lite", "com.norlano.lw.valentines.amz.lite"));
            put(AppName.VALENTINESDAY_FULL, new AppData(-1, R.string.app_name_valentinesday_full, R.string.app_summary_hearts_full, R.drawable.ic_app_hearts, "com.norlano.lw.valentines.gle", "com.norlano.lw.valentines.amz"));
        }
    };

    /**
     * Field initializers run before this body, including appMap and the empty mAppNameKeyTrack, so
     * the lookups and the key extraction find them ready. A null array leaves the matching list
     * null.
     */
    public PromoAppsHelper(AppCompatPreferenceActivity appCompatPreferenceActivity, AppName[] featuredAppsPreferences, AppName[] featuredAppsBanner) {
        mAppCompatPreferenceActivity = appCompatPreferenceActivity;
        mContext = mAppCompatPreferenceActivity;
        mCampaign = "settings";
        extractAppNameKeyTrack(mContext);

        if (featuredAppsPreferences != null) {
            mFirstAppNameList = new AppData[featuredAppsPreferences.length];
            for (int i = 0; i< featuredAppsPreferences.length; i++) {
                mFirstAppNameList[i] = appMap.get(featuredAppsPreferences[i]);
            }
        }

        if (featuredAppsBanner != null) {
            mSecondAppNameList = new AppData[featuredAppsBanner.length];
            for (int i = 0; i < featuredAppsBanner.length; i++) {
                mSecondAppNameList[i] = appMap.get(featuredAppsBanner[i]);
            }
        }
    }

    /**
     * Welcome-screen form that keeps no preference activity, so checkClick, getPackage and the
     * preference methods need the other constructor. The array must not be null, and the second
     * list stays null.
     */
    public PromoAppsHelper(Context context, AppName[] featuredAppsPreferences) {
        mContext = context;
        mCampaign = "welcome";
        extractAppNameKeyTrack(mContext);
        mCurrentFirstAppIndex = 0;

        mFirstAppNameList = new AppData[featuredAppsPreferences.length];
        for (int i = 0; i< featuredAppsPreferences.length; i++) {
            mFirstAppNameList[i] = appMap.get(featuredAppsPreferences[i]);
        }
    }

    /**
     * Returns true when the key equals the resolved preference-key string of any entry, searching
     * the first list before the second. An unmatched key reaches the second loop, which reads
     * mSecondAppNameList.length, so that list must be set.
     */
    public boolean checkClick(String preferenceKey) {
        boolean isPrefAppKeys = false;
        for (int i = 0; i < mFirstAppNameList.length; i++) {
            String s = mAppCompatPreferenceActivity.getResources().getString(mFirstAppNameList[i].resourcePrefKey );
            if (preferenceKey.equals(s)) {
                isPrefAppKeys = true;
                break;
            }
        }

        if (!isPrefAppKeys) {
            for (int i=0; i<mSecondAppNameList.length; i++) {
                if (preferenceKey.equals(mAppCompatPreferenceActivity.getResources().getString(mSecondAppNameList[i].resourcePrefKey))) {
                    isPrefAppKeys = true;
                    break;
                }
            }
        }
        return isPrefAppKeys;
    }

    /**
     * Reads the entry at the current index, so call it after getCurrentAppLinkKey or
     * addPreferences has set that index.
     */
    public int getCurrentAppIconResource() {
        return mFirstAppNameList[mCurrentFirstAppIndex].resourceIcon;
    }

    /**
     * Advances before reading. With 3 apps and the static count at 4, the count becomes 5 and
     * index 5 % 3 = 2 is used, so the first call in a process lands on index 1, not 0. The AMAZON
     * store gets packageAmazonName and any other store gets packageName.
     */
    public String getCurrentAppLinkKey(StoreSettings.Stores selectedStore) {
        int prev = mCurrentFirstAppIndex;
        mActivityResumeCount++;
        mCurrentFirstAppIndex = mActivityResumeCount % mFirstAppNameList.length;
        return (selectedStore == StoreSettings.Stores.AMAZON ? mFirstAppNameList[mCurrentFirstAppIndex].packageAmazonName : mFirstAppNameList[mCurrentFirstAppIndex].packageName);
    }

    /**
     * Cycles the web entry, then the first list, then the second, then starts over. With 2 first
     * and 3 second apps the index runs -1 (web), 0 and 1 (first), then 2, 3 and 4 (second[0] to
     * second[2]). At 4 it meets 2 + 3 - 1 and is reset to -2, so the next call gives -1 and the
     * web entry again.
     */
    public AppData getNextAppForNORLANOBanner() {
        AppData selectedApp;
        mCurrentAppIndex++;
        if (mCurrentAppIndex >= 0) {
            if (mSecondAppNameList != null && mCurrentAppIndex > (mFirstAppNameList.length - 1)) {
                selectedApp = mSecondAppNameList[mCurrentAppIndex - mFirstAppNameList.length ];
                if (mCurrentAppIndex >= mFirstAppNameList.length + mSecondAppNameList.length - 1) {
                    mCurrentAppIndex = -2; // To repeat
                }
            } else {
                selectedApp = mFirstAppNameList[mCurrentAppIndex];
                // Without a second list, the reset happens at the first list's last entry instead.
                if (mCurrentAppIndex >= mFirstAppNameList.length - 1 && mSecondAppNameList == null) {
                    mCurrentAppIndex = -2;
                }
            }
        } else {
            selectedApp = mAppNORLANOWeb;
        }

        return selectedApp;
    }

    /**
     * Empties the category and takes it off the screen. A missing category is ignored, and
     * exceptions from the removal are swallowed.
     */
    public void removePreferences() {
        PreferenceCategory morePreference = (PreferenceCategory) mAppCompatPreferenceActivity.findPreference(mAppCompatPreferenceActivity.getResources().getString(R.string.pref_cat_morelws_locked));
        if (morePreference != null) {
            try {
                morePreference.removeAll();
                mAppCompatPreferenceActivity.getPreferenceScreen().removePreference(morePreference);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows one entry from each list. A resuming call uses the count as it is, so each resume
     * moves on to the next pair. A non-resuming call first steps the count back one, not below 0,
     * and so redraws the pair shown last. With 3 and 2 entries and the count at 4, a resuming call
     * shows first[1] and second[0], then the count becomes 5.
     */
    public void addPreferences(boolean isResuming) {
        PreferenceCategory morePreference = (PreferenceCategory) mAppCompatPreferenceActivity.findPreference(mAppCompatPreferenceActivity.getResources().getString(R.string.pref_cat_morelws_locked));
        if (morePreference != null) {
            if (!isResuming) {
                mPreferencesResumeCount--;
                if (mPreferencesResumeCount < 0) {
                    mPreferencesResumeCount = 0;
                }
            }

            // Removes all
            try {
                // Clearing first leaves the category holding exactly the pair added below.
                morePreference.removeAll();
            } catch (Exception e) {
            }

            mCurrentFirstAppIndex = mPreferencesResumeCount % mFirstAppNameList.length;
            try {
                // preferenceIcon comes from getPreferences. Each add has its own try, so a failure
                // on one entry does not stop the other.
                morePreference.addPreference(mFirstAppNameList[mCurrentFirstAppIndex].preferenceIcon);
            } catch (Exception e) {
            }

            mCurrentSecondAppIndex = mPreferencesResumeCount % mSecondAppNameList.length;
            try {
                morePreference.addPreference(mSecondAppNameList[mCurrentSecondAppIndex].preferenceIcon);
            } catch (Exception e) {
            }

            // Raised after both adds, so the next resuming call moves on by one.
            mPreferencesResumeCount++;

        }
    }

    /**
     * For every appMap entry with a preference key, looks up the Icon preference with that key on
     * the screen and stores it in the entry's preferenceIcon. The lists see the result because
     * they hold the same objects. The array is sized by the count of keyed entries. o advances
     * only when a preference is found, so the next entry reuses a missing one's slot. Entries are
     * visited in HashMap iteration order, not enum order.
     */
    public void getPreferences() {
        Object[] apps = appMap.values().toArray();
        int num = 0;
        for (int i = 0; i< apps.length; i++) {
            AppData appData =  (AppData) apps[i];
            if (appData.resourcePrefKey != -1) num++;
        }

        mFeaturedAppsPreferences = new Icon[num];
        int o = 0;
        AppName[] appNames = AppName.values();
        for (int i=0; i<apps.length; i++) {
            // If the lookup throws or returns a preference that is not an Icon, the catch skips
            // the entry and leaves its preferenceIcon unchanged.
            try {
                AppData appData = (AppData) apps[i];
                if (appData.resourcePrefKey != -1) {
                    mFeaturedAppsPreferences[o] = (Icon) mAppCompatPreferenceActivity.findPreference(mAppCompatPreferenceActivity.getResources().getString(appData.resourcePrefKey));
                    appData.preferenceIcon = mFeaturedAppsPreferences[o];
                    if (mFeaturedAppsPreferences[o] != null) o++;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null packageName, as in the web entry, opens a fixed web page with ACTION_VIEW, and any
     * failure there, such as no handler, is swallowed. Otherwise the default package goes to
     * StoreSettings.openStore, never the AMAZON one, along with the referrer trail for campaign b_
     * plus mCampaign, for example b_settings.
     */
    public void onBannerClick(AppData appData) {
        String packageName = appData.packageName;
        boolean goToWebPage = packageName == null;
        if (goToWebPage) {
            try {
                Uri uri = Uri.parse("http://www.studio-apps.example/apps");
                Intent cIntent = new Intent(Intent.ACTION_VIEW, uri);
                mContext. startActivity(cIntent);
            } catch (Exception e) {
            }
        } else {
            // The trail is cached, so the b_ campaign is used only if this call is the one that
            // builds it; a trail built earlier is returned unchanged.
            StoreSettings.openStore(mContext, packageName, getGooglePlayTrackTrail("b_" + mCampaign));
        }
    }

    /**
     * Runs the same two-stage search as checkClick but returns the matching entry's package for
     * the chosen store. An unmatched key returns the empty string.
     */
    public String getPackage(StoreSettings.Stores selectedStore, String preferenceKey) {
        String packageName = "";
        int indexOfApp = -1;

        boolean isPrefAppKeys = false;
        for (int i = 0; i < mFirstAppNameList.length; i++) {
            String s = mAppCompatPreferenceActivity.getResources().getString(mFirstAppNameList[i].resourcePrefKey );
            if (preferenceKey.equals(s)) {
                indexOfApp = i;
                isPrefAppKeys = true;
                break;
            }
        }

        if (isPrefAppKeys) {
            packageName = (selectedStore == StoreSettings.Stores.AMAZON ? mFirstAppNameList[indexOfApp].packageAmazonName : mFirstAppNameList[indexOfApp].packageName);
        } else {
            for (int i=0; i<mSecondAppNameList.length; i++) {
                if (preferenceKey.equals(mAppCompatPreferenceActivity.getResources().getString(mSecondAppNameList[i].resourcePrefKey))) {
                    indexOfApp = i;
                    packageName = selectedStore == StoreSettings.Stores.AMAZON ? mSecondAppNameList[indexOfApp].packageAmazonName : mSecondAppNameList[indexOfApp].packageName;
                    break;
                }
            }
        }

        return packageName;
    }

    /**
     * Resolves the current entry's name through mContext, so it works with either constructor.
     */
    public String getCurrentAppName() {
        return mContext.getResources().getString(mFirstAppNameList[mCurrentFirstAppIndex].resourceName);
    }

    /**
     * Same as the name getter, for the summary resource.
     */
    public String getCurrentAppSummary() {
        return mContext.getResources().getString(mFirstAppNameList[mCurrentFirstAppIndex].resourceDescription);
    }

    /**
     * Runs only while the field still holds its initial empty string. With more than four
     * dot-separated parts, the parts from the fourth on are joined, so a.b.c.lw.snow gives lwsnow.
     * With one to four parts, the last part is taken. A result under five characters is replaced
     * by app_name, trimmed, stripped of spaces and lowercased, so com.example.app falls back to
     * the name because app has only 3 characters.
     */
    void extractAppNameKeyTrack(Context context) {
        if (context==null) return;
        if (mAppNameKeyTrack=="") {
            String packageName = context.getPackageName();
            String packages[] = packageName.split("\\.");
            if (packages.length > 4) {
                for (int i=0; i<packages.length - 3; i++) {
                    mAppNameKeyTrack += packages[i + 3];
                }
            } else if (packages.length > 0 ) {
                mAppNameKeyTrack = packages[packages.length - 1];
            } else {
                mAppNameKeyTrack = context.getString(R.string.app_name).trim().replace(" ","").toLowerCase();
            }
            mAppNameKeyTrack = mAppNameKeyTrack.length() < 5 ? context.getString(R.string.app_name).trim().replace(" ","").toLowerCase() : mAppNameKeyTrack;
        }
    }
    /**
     * Builds the percent-encoded referrer fragment once, holding the app key and the given
     * campaign. Later calls return the cached string whatever campaign they pass, until
     * setGooglePlayTrackTrail replaces it. Setting it to the empty string makes the next call
     * rebuild it.
     */
    public String getGooglePlayTrackTrail(String campaign) {
        if (mGooglePlayTrackTrail.equals("")) {
            mGooglePlayTrackTrail = "&referrer=utm_source%3Dstudioapps%2520";
            mGooglePlayTrackTrail += mAppNameKeyTrack + "%26utm_medium%3Dbanner%26utm_campaign%3D" + campaign;
        }
        return mGooglePlayTrackTrail;
    }

    /**
     * Uses mCampaign, so whether the plain or the b_ form ends up cached depends on which call
     * builds the trail first.
     */
    public String getGooglePlayTrackTrail() {
        return getGooglePlayTrackTrail(mCampaign);
    }

    public void setGooglePlayTrackTrail(String googlePlayTrackTrail) {
        this.mGooglePlayTrackTrail = googlePlayTrackTrail;
    }

    /**
     * Overrides the key taken in the constructor. It only matters before the trail is built,
     * because the cached trail is not rebuilt when the key changes.
     */
    public void setAppNameKeyTrack(String appNameKeyTrack) {
        this.mAppNameKeyTrack = appNameKeyTrack;
    }

    /**
     * Likewise takes effect only for a trail not yet built, and for later banner clicks only
     * through that trail.
     */
    public void setCampaign(String campaign) {
        this.mCampaign = campaign;
    }

    /**
     * Describes one promoted app: resource ids for its preference key, name, summary and icon, its
     * two package names, and the preference that getPreferences binds later.
     */
    public class AppData {
        public AppData(int resourcePrefKey, int resourceName, int resourceDescription, int resourceIcon, String packageName, String packageAmazonName) {
            this(resourcePrefKey, resourceName, resourceDescription, resourceIcon, packageName, packageAmazonName, true);
        }

        /**
         * free ends up true only when the entry has a preference key and the flag is true. The
         * six-argument form passes true, yet CHRISTMAS_SANTA_FULL, with key -1, gets false.
         * WEATHER_CLOCK passes false and also gets false.
         */
        public AppData(int resourcePrefKey, int resourceName, int resourceDescription, int resourceIcon, String packageName, String packageAmazonName, boolean free) {
            this.resourcePrefKey = resourcePrefKey;
            this.resourceName = resourceName;
            this.resourceDescription = resourceDescription;
            this.resourceIcon = resourceIcon;
            this.packageName = packageName;
            this.packageAmazonName = packageAmazonName;
            this.free = (resourcePrefKey != -1 && free);
        }
        /**
         * -1 means the entry has no preference on the settings screen.
         */
        public int resourcePrefKey;
        public int resourceName;
        public int resourceDescription;
        public int resourceIcon;
        /**
         * Used for every store except the AMAZON one. Among the entries built here, only the web
         * banner entry has it null.
         */
        public String packageName;
        public String packageAmazonName;
        /**
         * Null until getPreferences finds the preference for resourcePrefKey.
         */
        public Icon preferenceIcon;
        public boolean free;
    }
}
