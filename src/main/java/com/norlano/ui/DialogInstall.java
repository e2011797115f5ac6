/*
 * Shows a dialog the user cannot cancel, with an open button and an instructions button, and
 * forwards each press to the hosting activity through ActionsInterface before closing. The title
 * resource travels through the fragment arguments under "title" and is read back when the dialog
 * is built. Built on the AndroidX AppCompatDialogFragment.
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

public class DialogInstall extends AppCompatDialogFragment {
    // Main class for showing install your app dialog

    static public DialogInstall newInstance(int titleId) {
        DialogInstall f = new DialogInstall();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The key must match the one written in newInstance.
            int titleId = getArguments().getInt("title");

            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.aui_install_view, (ViewGroup) activity.findViewById(R.id.layout_root));

            View button = layout.findViewById(R.id.buttonOpen);
            // The cast runs at click time, outside the try block, so a host that does not
            // implement ActionsInterface fails when a button is pressed, not when the dialog is
            // built.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((ActionsInterface) getActivity()).doOpenClick();
                    dismissAllowingStateLoss();
                }
            });

            View button2 = layout.findViewById(R.id.buttonWelcome);
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((ActionsInterface) getActivity()).doInstructionsClick();
                    dismissAllowingStateLoss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            builder.setTitle(titleId);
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


    /**
     * Callbacks for the two buttons; dismissAllowingStateLoss runs after each, so the dialog
     * closes even if the activity's state is already saved.
     */
    public interface ActionsInterface {
        public void doOpenClick();

        public void doInstructionsClick();
    }
}
