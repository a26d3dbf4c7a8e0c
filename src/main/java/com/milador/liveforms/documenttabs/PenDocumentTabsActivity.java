/*
 * Full-screen host for PenDocumentTabsFragment. The soft keyboard resizes the window. The intent's
 * documentId, or -1 if it is missing, is passed to the fragment as its argument.
 */
package com.milador.liveforms.documenttabs;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

public class PenDocumentTabsActivity extends FragmentActivity {

    public static final String TAG = "PenDocumentTabsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        long documentId = getIntent().getLongExtra("documentId", -1);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if(savedInstanceState == null) {
            Fragment penDocumentTabsFragment = new PenDocumentTabsFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("documentId", documentId);
            penDocumentTabsFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, penDocumentTabsFragment).commit();
        }
    }

}
