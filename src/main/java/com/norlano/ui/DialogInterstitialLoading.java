/*
 * Shows a plain, untitled loading panel over a mostly opaque white window, with no buttons and no
 * way for the user to cancel it, so only code can close it. mDialogIsDismissed turns true once the
 * dialog is closed, whether by a dismissAllowingStateLoss call or by the dialog's own dismiss path
 * through onDismiss.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogInterstitialLoading extends AppCompatDialogFragment {

    boolean mHandledAvoidLockProtection = false;
    boolean mDialogIsDismissed = false;

    static public DialogInterstitialLoading newInstance(int titleId) {
        // Returns a fragment with no arguments; onCreateDialog reads none.
        DialogInterstitialLoading f = new DialogInterstitialLoading();
        return f;
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        // Set after the superclass call, so the flag is true only once dismissal has been
        // requested.
        mDialogIsDismissed = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.aui_interstitial_loading_view, (ViewGroup) activity.findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            AlertDialog Dialog = builder.create();

            // This line below disables the normal back press behaviour
            setCancelable(false);

            // Disable accidental cancels when touching outside
            Dialog.setCanceledOnTouchOutside(false);

            // Alpha 230 of 255 makes the white background about 90% opaque.
            Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(230, 255, 255, 255)));

            return Dialog;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers dismissals that do not go through the override above.
        mDialogIsDismissed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
