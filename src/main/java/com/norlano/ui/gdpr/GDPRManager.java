/*
 * Wraps the consent SDK's ConsentInformation for one activity. requestConsentInfoUpdate asks for
 * consent info for the publisher ids and passes success or failure to the GDPRInterface given at
 * construction. showConsentForm shows a DialogGDPR loaded with the current ad provider list. The
 * user's choice then reaches the activity through GDPRInterface.onConsentForm, not through this
 * class.
 */
package com.norlano.ui.gdpr;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

public class GDPRManager {

    /**
     * Callbacks the host implements; DialogGDPR casts its activity to this type, so the hosting
     * activity must implement it.
     */
    public interface GDPRInterface {
        void onConsentInfoUpdated(ConsentStatus consentStatus);
        void onFailedToUpdateConsentInfo(String errorDescription);
        void onConsentForm(ConsentStatus consentStatus);
    }

    ConsentForm mForm;
    Context mContext;
    GDPRInterface mGDPRInterface;

    DialogFragment mDialogGDPR;

    String[] mPublisherIds = { "pub-0000000000000000" };

    /**
     * aContext must be an Activity, because showConsentForm casts it to reach the fragment
     * manager.
     */
    public GDPRManager(Context aContext, GDPRInterface aGDPRInterface) {
        mGDPRInterface = aGDPRInterface;
        mContext = aContext;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentInformation.a(mContext).f();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return ConsentInformation.a(mContext).e();
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        ConsentInformation.a(mContext).a(consentStatus);
    }

    public void requestConsentInfoUpdate() {
        // Results come back only through this listener, which passes each outcome unchanged to
        // mGDPRInterface.
        ConsentInformation.a(mContext).a(mPublisherIds, new ConsentInfoUpdateListener() {
            @Override public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                ConsentInformation consentInformation = ConsentInformation.a(mContext);
                List<AdProvider> providerList = consentInformation.c();
                for (AdProvider provider : providerList) {
                }
                mGDPRInterface.onConsentInfoUpdated(consentStatus);
            }

            @Override public void onFailedToUpdateConsentInfo(String errorDescription) {
                mGDPRInterface.onFailedToUpdateConsentInfo(errorDescription);
            }
        });
    }

    public void showConsentForm() {
        mDialogGDPR = DialogGDPR.newInstance(ConsentInformation.a(mContext).c());
        // Each call replaces mDialogGDPR and the shared provider list inside DialogGDPR, so the
        // newest dialog's list is the one every DialogGDPR uses.
        mDialogGDPR.show(((Activity)mContext).getFragmentManager(), "dialog_gdpr");
    }
}
