package com.norlano.ui.gdpr;

import android.content.Context;

/**
 * Consent manager with no consent service behind it: with no ads shown there is no consent to
 * collect, so an update request reports that the information cannot be had and no form is shown.
 */
public class GDPRBaseManager {

    public enum ConsentStatusMapped {UNKNOWN, NON_PERSONALIZED, PERSONALIZED}

    public interface GDPRActionsInterface {
        void onConsentInfoUpdated(ConsentStatusMapped consentStatus);

        void onFailedToUpdateConsentInfo(String errorDescription);

        void onConsentForm(ConsentStatusMapped consentStatus);
    }

    protected Context mContext;
    protected GDPRActionsInterface mActionsInterface;
    /**
     * UNKNOWN until setConsentStatus is called; nothing in this class reads it.
     */
    protected ConsentStatusMapped mConsentStatus = ConsentStatusMapped.UNKNOWN;

    public GDPRBaseManager(Context context, GDPRActionsInterface actionsInterface) {
        mContext = context;
        mActionsInterface = actionsInterface;
    }

    public void requestConsentInfoUpdate() {
        // Calls back synchronously, inside the caller's request, so actionsInterface must be
        // non-null and ready before this call.
        mActionsInterface.onFailedToUpdateConsentInfo("No consent service");
    }

    /**
     * No form is shown, and onConsentForm is never called from this class.
     */
    public void showConsentForm() {
    }

    public void setConsentStatus(ConsentStatusMapped consentStatus) {
        mConsentStatus = consentStatus;
    }
}
