/*
 * Shows a rate prompt whose rate area, later button and never button are each reported to the
 * hosting activity through ActionsInterface. Static fields hold state shared by every instance for
 * the life of the process: choosing later sets sWaitTime, and showDialogRate, through waitTimeEnd,
 * returns false until that time passes. The static methods can be called without any dialog
 * existing.
 */
package com.norlano.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class DialogRate extends DialogFragment {
    // Main class for showing rate dialog

    static int mResumesCount = 0;
    static int mResumesCycle = 5;
    /**
     * Starts at 0, so waitTimeEnd returns true from the first call until later is chosen; being
     * static, it goes back to 0 when the process restarts.
     */
    static long sWaitTime = 0;

    static public DialogRate newInstance(int titleId) {
        DialogRate f = new DialogRate();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        f.setArguments(args);
        return f;
    }

    static public void incResumeCounter() {
        mResumesCount += 1;
    }

    static public void setResumeCycle(int Cycle) {
        mResumesCycle = Cycle;
    }

    static public boolean showDialogRate() {
        if (waitTimeEnd()) {
            return true;
        } else {
            return false;
        }

    }

    static public boolean waitTimeEnd() {
        // Strictly greater, so at exactly sWaitTime the wait still holds. Example: later chosen at
        // 1,000,000 ms sets 1,060,000; calls return false through 1,060,000 and true from
        // 1,060,001.
        if (System.currentTimeMillis() > sWaitTime) { // Wait time is over
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("title");

        Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.aui_rate_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));

        LinearLayout mLinearLayout = (LinearLayout) layout.findViewById(R.id.rate);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ActionsInterface) getActivity()).doRateClick();
                dismissAllowingStateLoss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setTitle(titleId);
        // AlertDialog's neutral and negative buttons close the dialog themselves after their
        // listeners run, so neither listener dismisses it.
        builder.setNeutralButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Go away for a while
                sWaitTime = System.currentTimeMillis() + (1000 * 60);
                ((ActionsInterface) getActivity()).doMaybeClick();
            }
        });
        // Sets no wait time here; anything that keeps the dialog away for good is left to the
        // activity's doNeverShowClick.
        builder.setNegativeButton(R.string.never_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Go away forever
                ((ActionsInterface) getActivity()).doNeverShowClick();
            }
        });
        AlertDialog Dialog = builder.create();

        // This line below disables the normal back press behaviour
        setCancelable(false);

        // Disable accidental cancels when touching outside
        Dialog.setCanceledOnTouchOutside(false);
        return Dialog;
    }


    public interface ActionsInterface {
        public void doRateClick();

        public void doMaybeClick();

        public void doNeverShowClick();
    }
}
