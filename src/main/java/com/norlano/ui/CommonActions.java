/*
 * Starts the share sheet with the app's store link, or a mail composer to support, each through a
 * chooser with a localized title.
 */
package com.norlano.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlano.ui.promo.StoreSettings;

/**
 * The settings menu's actions: share the app's store link, write to support.
 */
public class CommonActions {

    public static void actionShare(Context context, int appNameId, StoreSettings.Stores store) {
        String appName = context.getString(appNameId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The text joins share_text, the app name and the store link for this package, separated
        // by single spaces.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + " " + appName + " "
                + StoreSettings.getStoreLink(store, context.getPackageName()));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)));
    }

    public static void actionSupport(Context context, int appNameId, StoreSettings.Stores store) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@apps-publisher.example"));
        // The subject is the app name with the store's enum name in parentheses, for example "Tree
        // (X)" for a store named X.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(appNameId) + " (" + store.name() + ")");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_support)));
    }
}
