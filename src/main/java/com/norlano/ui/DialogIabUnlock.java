/*
 * Shows a purchase prompt with a price, a buy option and a later option, and reports the choice to
 * the hosting activity. newInstance stores the title resource and price string in the fragment
 * arguments, and onCreateDialog reads them back under the same keys, so both survive the fragment
 * being recreated. The activity must implement ActionsInterface, since each click casts
 * getActivity() to it.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogIabUnlock extends DialogFragment {
    // Main class for showing In app billing unlock dialog

    static public DialogIabUnlock newInstance(int titleId, String price) {
        DialogIabUnlock f = new DialogIabUnlock();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putString("price", price);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("title");
        String price = getArguments().getString("price");

        Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.aui_iabunlock_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

        LinearLayout mLinearLayoutBuy = (LinearLayout) layout.findViewById(R.id.linearLayoutBuy);
        // Calls the activity first, then dismissAllowingStateLoss, which closes the dialog even if
        // the activity has already saved its state.
        mLinearLayoutBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ActionsInterface) getActivity()).doBuyClick();
                dismissAllowingStateLoss();
            }
        });

        LinearLayout mLinearLayoutMaybe = (LinearLayout) layout.findViewById(R.id.linearLayoutMaybe);
        mLinearLayoutMaybe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ActionsInterface) getActivity()).doMaybeBuyLaterClick();
                dismissAllowingStateLoss();
            }
        });

        TextView mTextView = (TextView) layout.findViewById(R.id.textViewBuy);
        // The price appears exactly as passed in, with no formatting here.
        mTextView.setText(price);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setTitle(titleId);
        AlertDialog Dialog = builder.create();

        // This line below disables the normal back press behaviour
        setCancelable(false);

        // Disable accidental cancels when touching outside
        Dialog.setCanceledOnTouchOutside(false);
        return Dialog;
    }

    /**
     * Callbacks the host activity must implement; each is called once per click, right before the
     * dialog closes.
     */
    public interface ActionsInterface {
        public void doMaybeBuyLaterClick();

        public void doBuyClick();
    }
}
