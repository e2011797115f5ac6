/*
 * Builds a store deep link for a package and launches it as a new-task view intent. If no app
 * handles the deep link, it opens the store's web page instead. The shorter overloads pass on to
 * the four-argument one, filling in either an empty track trail or CURRENT_STORE.
 */
package com.norlano.ui.promo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the store the app is published in.
 */
public class StoreSettings {

    public enum Stores {GOOGLE_PLAY, AMAZON}

    /**
     * A mutable static shared by every caller. Changing it redirects each later openStore call
     * that names no store.
     */
    public static Stores CURRENT_STORE = Stores.GOOGLE_PLAY;

    public static String getStoreLink(Stores store, String packageName) {
        // Only AMAZON gets the amzn scheme with a p parameter. Any other value, null included,
        // gets the market details link.
        return store == Stores.AMAZON ? "amzn://apps/android?p=" + packageName : "market://details?id=" + packageName;
    }

    public static void openStore(Context context, Stores store, String packageName) {
        openStore(context, store, packageName, "");
    }

    public static void openStore(Context context, String packageName, String trackTrail) {
        openStore(context, CURRENT_STORE, packageName, trackTrail);
    }

    /**
     * The track trail (a referrer) is appended to the store link; without a store app the web page
     * opens instead.
     */
    public static void openStore(Context context, Stores store, String packageName, String trackTrail) {
        // The trail is appended only for GOOGLE_PLAY, so an AMAZON link never carries it.
        String link = getStoreLink(store, packageName) + (store == Stores.GOOGLE_PLAY ? trackTrail : "");
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the web page also finds no handler, this second startActivity's
            // ActivityNotFoundException is not caught.
            String web = store == Stores.AMAZON ? "https://www.amazon.com/gp/mas/dl/android?p=" + packageName
                    : "https://play.google.com/store/apps/details?id=" + packageName + trackTrail;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
