/*
 * A waiting dialog with a spinner and the scanning message, made by newInstance; it holds no
 * arguments or state of its own.
 */
package com.milador.liveforms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shown while the pen manager discovers pens.
 */
public class ScanForPensProgressDialogFragment extends DialogFragment {

    public static ScanForPensProgressDialogFragment newInstance() {
        return new ScanForPensProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so it shows an endless spinner instead of a percentage until the dialog
        // is dismissed.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.scanning_for_pens));
        return dialog;
    }
}
