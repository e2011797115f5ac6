/*
 * Builds a consent dialog that the user cannot cancel. Its two buttons report a personalized or
 * non-personalized choice to the hosting activity through GDPRManager.GDPRInterface, then close
 * the dialog. A third view opens a partners dialog built from the ad provider list passed to
 * newInstance. That list is kept in a static field, so every instance shows the list from the
 * latest newInstance call.
 */
package com.norlano.ui.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlano.ui.R;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

public class DialogGDPR extends DialogFragment {

    /**
     * Shared by all instances and null until newInstance runs; while it is null, tapping the
     * privacy policy view does nothing.
     */
    static List<AdProvider> mAdProviders;

    public DialogGDPR() { }

    public static DialogGDPR newInstance(List<AdProvider> aAdProviders) {
        mAdProviders = aAdProviders;
        return new DialogGDPR();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.aui_gdpr_form, (ViewGroup)context.findViewById(R.id.layout_root));

        // The hosting activity must implement GDPRManager.GDPRInterface, or the cast in either
        // button handler throws ClassCastException when the button is tapped.
        layout.findViewById(R.id.buttonPersonalizedAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GDPRManager.GDPRInterface)getActivity()).onConsentForm(ConsentStatus.PERSONALIZED);
                dismiss();
            }
        });
        layout.findViewById(R.id.buttonNonPersonalizedAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GDPRManager.GDPRInterface)getActivity()).onConsentForm(ConsentStatus.NON_PERSONALIZED);
                dismiss();
            }
        });

        layout.findViewById(R.id.privacypolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdProviders != null) {
                    DialogPartners partners = DialogPartners.newInstance(mAdProviders);
                    partners.show(getActivity().getFragmentManager(), "dialog_partners");
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
        // Both calls are needed: setCancelable blocks the back button and
        // setCanceledOnTouchOutside blocks taps outside the dialog, so only one of the two consent
        // buttons closes the form.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
