/*
 * Connects stored string preferences to the renderer and to purchase state. The constructor builds
 * the billing manager, hands it the preferences, reads the purchase state and stamps the requery
 * time. onPreferenceChanged parses one key and pushes its value to the renderer, the render
 * controller or the performance settings, and applyAllPreferences replays every key through it.
 * refreshPurchases re-checks purchases and asks for a requery at most every two hours, while
 * onIabPreferencesUpdated swaps the locked or unlocked preference values only when the purchase
 * state flips.
 */
package app.render.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.StringIds;
import app.util.DebugLog;
import app.wallpaper.gl.GlRenderer;
import app.wallpaper.gl.RenderCallbacks;

import com.norlano.ui.billing.IabBaseManager;
import com.norlano.ui.billing.IabListener;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.preferences.PreferencesGetHelper;

/**
 * Of the IabListener callbacks, only onIabPreferencesUpdated does any work; the purchase and
 * promo-code callbacks are empty.
 */
public class BillingPreferenceManager implements IabListener {

    protected RenderCallbacks renderController;
    protected int[] prefKeyIds;
    protected Context context;
    public SharedPreferences preferences;
    /**
     * Starts as true but is replaced by the billing manager's answer in the constructor.
     */
    protected boolean purchased = true;
    protected SurfaceRenderer renderer;
    FlavorConfigBase flavorConfig;
    protected GlRenderer performanceSettings;
    IabBaseManager billingManager;
    /**
     * Set to the construction time, so the first requery in refreshPurchases waits the full two
     * hours.
     */
    long lastRequeryTime = 0;

    public BillingPreferenceManager(Context c, SharedPreferences preferences,
            GlRenderer performanceSettings,
            RenderCallbacks boundController, SurfaceRenderer renderer, FlavorConfigBase flavorConfig) {
        // Only this constructor sets renderController and renderer, which onPreferenceChanged uses
        // for the resolution and performance keys.
        this(c, preferences, performanceSettings,flavorConfig);

        renderController = boundController;
        this.renderer = renderer;
    }

    public BillingPreferenceManager(Context c, SharedPreferences preferences,
            GlRenderer performanceSettings, FlavorConfigBase flavorConfig) {
        this.flavorConfig = flavorConfig;
        context = c;
        this.preferences = preferences;

        this.performanceSettings = performanceSettings;

        billingManager = createBillingManager();
        // The preferences must be set before checkPurchaseState, since the state is read right
        // after.
        billingManager.setSharedPreferences(this.preferences);
        purchased = billingManager.checkPurchaseState();
        lastRequeryTime = System.currentTimeMillis();

        new PreferencesGetHelper(context, this.preferences);

    }

    /**
     * Falls back to 1 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionCode;
    }

    /**
     * Picks the lowest tier whose scaled height still reaches its threshold. For example, height
     * 1920 with height50 1000 and height60 1100 gives 960 < 1000, then 1152 >= 1100, so "60".
     * Below Honeycomb the height stays 0, so the result is "75" unless a threshold is 0 or less.
     */
    public static String getResolutionTier(Context c, int height50, int height60) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
                    height = size.y;
                } else {
                    ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                    height = metrics.heightPixels;
                }
            } catch (NoSuchMethodError e) {
                // Falls back to the metrics height when getRealSize is not available at run time.
                DebugLog.logError("error it can't work");

                ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
            }
        }
        String resTier = "75";
        if (height * .5f >= height50) {
            resTier = "50";
        } else if (height * .6f >= height60) {
            resTier = "60";
        }
        return resTier;
    }

    /**
     * Appends "_defaultvalue" to the entry name of the given id, so the entry "pref_x" maps to the
     * string resource "pref_x_defaultvalue". getIdentifier returns 0 when no such resource exists.
     */
    int getDefaultValueId(int id) {
        return context.getResources().getIdentifier(context.getResources().getResourceEntryName(id) + "_defaultvalue", "string", context.getPackageName());
    }

    protected IabBaseManager createBillingManager() {

		IabBaseManager manager =new IabBaseManager();

		return manager;
    }

    public void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equalsIgnoreCase(context.getString(StringIds.pref_key_render_resolution))) {
            // The resolution is stored as a percentage string, so "50" becomes a scale of 0.5. The
            // renderer only applies it on its next advanceTime.
            renderer.setResolutionScale(getFloatPref(StringIds.pref_key_render_resolution) / 100f);
            int graphicsPerformance = getIntPref(StringIds.pref_key_graphicsperformance);
            int resolution = getIntPref(StringIds.pref_key_render_resolution);
        } else if (key.equalsIgnoreCase(context.getString(StringIds.pref_key_graphicsperformance))) {
            int graphicsPerformance = getIntPref(StringIds.pref_key_graphicsperformance);
            int resolution = getIntPref(StringIds.pref_key_render_resolution);
            // The mode is saved before it is forced to when-dirty, so that restoreRenderMode can
            // bring it back for any other value.
            if (graphicsPerformance == 61) {
                renderController.saveRenderMode();
                renderController.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            } else {
                renderController.restoreRenderMode();
            }
            performanceSettings.setGraphicsPerformance(graphicsPerformance);
        }
        else if (key.equalsIgnoreCase(context.getString(StringIds.key_pref_check_purchase_state))) {
        }

    }


    protected boolean getBooleanPref(int pref_id, int defaultTrueId) {
        // The default comes from a string resource; Boolean.valueOf gives true only for "true",
        // ignoring case.
        return preferences.getBoolean(context.getString(pref_id), Boolean.valueOf(context.getString(defaultTrueId)));
    }

    protected float getFloatPref(int pref_id) {
        // The value is kept as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        return Float.valueOf(getStringPref(pref_id, getDefaultValueId(pref_id)));
    }

    protected String getStringPref(int pref_id, int defaultValue) {
        return preferences.getString(context.getString(pref_id), context.getString(defaultValue));
    }

    /**
     * Locked only when the flavor is free and no purchase has been recorded.
     */
    public boolean isFreeVersionLocked() {

        if (flavorConfig.isFreeVersion()) {
            if (!purchased)
                return true;
        }
        return false;
    }

    protected int getIntPref(int pref_id) {
        String pref = getStringPref(pref_id, getDefaultValueId(pref_id));
        return Integer.valueOf(pref);
    }

    /**
     * Exceptions from dispose are swallowed. Once the field is null, refreshPurchases does
     * nothing.
     */
    public void disposeBilling() {
        try {
            if (billingManager != null)
                billingManager.dispose();
            billingManager = null;
        } catch (Exception e) {
        }
    }

    public void onResume() {

    }

    public void refreshPurchases() {
        if (billingManager != null) {
            onIabPreferencesUpdated();

            //Every two hours
            if (System.currentTimeMillis() - lastRequeryTime > 2 * 60 * 60 * 1000L) {
                lastRequeryTime = System.currentTimeMillis();
                billingManager.requeryPurchases();
            }
        }

    }

    /**
     * prefKeyIds must be assigned before this runs. Resolution and performance are replayed last,
     * even if they are also in the array.
     */
    public void applyAllPreferences() {
        for (int i = 0; i < prefKeyIds.length; i++) {
            onPreferenceChanged(preferences, context.getString(prefKeyIds[i]));
        }

        onPreferenceChanged(preferences, context.getString(StringIds.pref_key_render_resolution));
        onPreferenceChanged(preferences, context.getString(StringIds.pref_key_graphicsperformance));
    }

    @Override
    public void onIabPreferencesUpdated() {

        // Preference values are rewritten only on a transition: unlocked on false to true, locked
        // on true to false. Repeating the same state changes nothing.
        boolean justpurchased = billingManager.checkPurchaseState();
        if (justpurchased && !purchased) {
            billingManager.setUnLockedPreferencesValues();
        }
        if (!justpurchased && purchased) {
            billingManager.setLockedPreferencesValues();
        }
        purchased = justpurchased;


    }

    @Override
    public void onIabPurchaseOk(String itemId) {
    }

    @Override
    public void onIabPurchaseNotOK(IabListener.ResponseCode response) {

    }

    @Override
    public void onIabPurchaseNotLaunched() {

    }

    @Override
    public void onIabPromocodeVerified(boolean b) {

    }

}
