/*
 * Lets the user pick one of two pen types from a list dialog and passes the pick to a listener set
 * by the caller. The clicked item's index chooses the callback: index 0 calls onStartDP201 and any
 * other index calls onStartLivePen2. The listener is a plain field set after newInstance, so a
 * pick made without one only closes the dialog.
 */
package com.milador.liveforms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks which kind of pen to scan for: a DP-201 or a LivePen2.
 */
public class ScanningOptionsDialogFragment extends DialogFragment {

    public interface ScanningOptionsDialogListener {
        void onStartDP201();
        void onStartLivePen2();
    }

    private ScanningOptionsDialogListener listener;

    public static ScanningOptionsDialogFragment newInstance() {
        return new ScanningOptionsDialogFragment();
    }

    public void setListener(ScanningOptionsDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of this array fixes the index the click handler sees: 0 for the first string,
        // 1 for the second.
        String[] penTypes = { getString(R.string.pen_type_dp201), getString(R.string.pen_type_livepen2) };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_pen_type)
                .setItems(penTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, the click changes nothing beyond the dialog
                        // closing.
                        if (listener == null) {
                            return;
                        }
                        if (which == 0) {
                            listener.onStartDP201();
                        } else {
                            listener.onStartLivePen2();
                        }
                    }
                })
                .create();
    }
}
