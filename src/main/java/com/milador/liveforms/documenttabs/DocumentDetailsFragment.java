/*
 * Shows a pen document's name, first page and date in an inflated details layout. setPenDocument
 * pushes a document into the views, or clears them when given null.
 */
package com.milador.liveforms.documenttabs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.liveforms.PenDocument;
import com.milador.liveforms.R;

import java.text.DateFormat;

public class DocumentDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_details, container, false);
    }

    protected void setPenDocument(PenDocument penDocument) {
        updateView(penDocument);
    }

    /**
     * Works only once onCreateView has produced a view; before that the call returns and the
     * document is not kept.
     */
    private void updateView(PenDocument penDocument) {
        if (this.getView() != null) {
            TextView documentTitle = (TextView) this.getView().findViewById(R.id.title);
            TextView pageAddress = (TextView) this.getView().findViewById(R.id.page_address);
            TextView date = (TextView) this.getView().findViewById(R.id.date);
            View divider = this.getView().findViewById(R.id.divider);
            if (penDocument != null) {
                documentTitle.setText(penDocument.getName());
                pageAddress.setText(penDocument.getFirstPage());
                // Formats the date as a medium-style date, a space and a short-style time, both in
                // the default locale.
                date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(penDocument.getDate()) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(penDocument.getDate()));
                divider.setVisibility(View.VISIBLE);
            } else {
                documentTitle.setText("");
                pageAddress.setText("");
                date.setText("");
                // INVISIBLE rather than GONE keeps the divider's space in the layout while the
                // fields are empty.
                divider.setVisibility(View.INVISIBLE);
            }
        }
    }
}
