/*
 * Shows an untitled loading panel with no buttons that the user can neither back out of nor tap
 * away, so it stays until code dismisses it. It takes no arguments and reads none when the dialog
 * is built.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogLoading extends AppCompatDialogFragment {

    boolean mHandledAvoidLockProtection = false;
    boolean mDialogIsDismissed = false;

    static public DialogLoading newInstance(int titleId) {
        DialogLoading f = new DialogLoading();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.aui_loading_view, (ViewGroup) activity.findViewById(R.id.layout_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            // No title or buttons are set, so the inflated layout is the whole dialog content.
            AlertDialog Dialog = builder.create();

            // This line below disables the normal back press behaviour
            setCancelable(false);

            // Disable accidental cancels when touching outside
            Dialog.setCanceledOnTouchOutside(false);
            return Dialog;
        } catch (Exception e) {
        }
        return null;
    }
}
