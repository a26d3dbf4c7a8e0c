/*
 * Binds pen documents to list rows and keeps its own filtered copy of the document storage, which
 * getCount and getItem read instead of the list passed to the constructor. Two selection states
 * coexist: a single highlighted index and a multi-selection map. getView picks a row background
 * from them, and the map takes priority whenever it is non-empty. The nested filter rebuilds the
 * filtered copy from storage on each filter call, and every selection or filter change triggers a
 * redraw through the adapter's change notifications.
 */
package com.milador.liveforms;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

public class PenDocumentArrayAdapter extends ArrayAdapter<PenDocument> {
    private static final String TAG = "PenDocumentArrayAdapter";
    /**
     * Zero as a color int is fully transparent, so unselected rows show whatever lies behind them.
     */
    private final int deselectedColor = 0;
    /**
     * Single highlighted row, with -1 meaning none. selectView and selectAll also move it, so it
     * tracks the last row added to the multi-selection.
     */
    private int selectedIndex;
    /**
     * Rows actually shown. It is filled from storage at construction and replaced by
     * publishResults, while the list given to the constructor goes only to the base class and is
     * not read by getCount or getItem.
     */
    private ArrayList<PenDocument> filteredPenDocuments = new ArrayList<>();
    private Filter filter;

    /**
     * Multi-selection keyed by row position. Deselection deletes the key, so only true entries
     * remain and size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public PenDocumentArrayAdapter(Context context, int textViewResourceId,
                                   List<PenDocument> objects) {
        super(context, textViewResourceId, objects);
        filter = new PenDocumentFilter();
        filteredPenDocuments.addAll(PenDocumentStorage.getInstance());
        selectedIndex = -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
        notifyDataSetChanged();
    }

    /**
     * An absent key reads as false, so the first toggle of a row selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new map is swapped in rather than the old one cleared, so an array returned earlier by
        // getSelectedIds keeps its old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * After the loop, selectedIndex is the last row, getCount() - 1; with no rows it stays
     * unchanged.
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            mSelectedItemsIds.put(i, true);
            selectedIndex = i;
        }
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
            selectedIndex = position;
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live map, so callers see later put and delete calls until removeSelection
     * replaces it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each block below sets its view's state both ways; leaving one case
        // out would let a reused row show the previous document's values.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.document_row, parent, false);
        }

        final PenDocument penDocument = getItem(position);
        if (penDocument != null) {
            ImageButton imageView = (ImageButton) v.findViewById(R.id.icon);
            TextView titleView = (TextView) v.findViewById(R.id.title);
            TextView submitCountView = (TextView) v.findViewById(R.id.submit_count);
            TextView messageView = (TextView) v.findViewById(R.id.message);
            TextView formidableIdView = (TextView) v.findViewById(R.id.formidable_id);
            ImageView paperclipView = (ImageView) v.findViewById(R.id.paperClip);
            TextView timeView = (TextView) v.findViewById(R.id.time);
            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            ProgressBar progressBarReceiving = (ProgressBar) v.findViewById(R.id.progressBarReceiving);

            if (progressBarReceiving != null) {
                // Receiving progress depends on the strokes collection's status, which is separate
                // from the document's own SENDING status used for the other bar.
                if (penDocument.getStrokesCollection().getStatus() == IStrokesCollection.Status.RECEIVING) {
                    progressBarReceiving.setVisibility(View.VISIBLE);
                    progressBarReceiving.setProgress(penDocument.getStrokesCollection().getProgress());
                } else {
                    progressBarReceiving.setVisibility(View.GONE);
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility((penDocument.getStatus() == PenDocument.Status.SENDING) ? View.VISIBLE
                                                                                                  : View.GONE);
            }

            if (titleView != null) {
                // INVISIBLE rather than GONE keeps the title's space in the layout while strokes
                // are not yet complete.
                titleView.setVisibility((penDocument.getStrokesCollection().getStatus() == IStrokesCollection.Status.COMPLETE) ? View.VISIBLE : View.INVISIBLE);
                titleView.setText(penDocument.getName());
            }

            if (timeView != null) {
                timeView.setText(formatDate(penDocument.getDate()));
            }

            if (submitCountView != null) {
                String submitCountString = "";
                int submitCount = penDocument.getSubmitCount();
                // A count of 0 or 1 shows nothing; a count of 3 fills the sent-multiple-times
                // format with 3.
                if (submitCount > 1) {
                    submitCountString = String.format(getContext().getString(R.string.sent_multiple_times),
                            submitCount);
                }
                submitCountView.setText(submitCountString);
            }

            if (messageView != null) {
                if (penDocument.getStatus() == PenDocument.Status.SENDING) {
                    messageView.setText(App.getContext().getResources().getString(R.string.sending_document));
                } else if (penDocument.getStatus() == PenDocument.Status.RECEIVING) {
                    messageView.setText(App.getContext().getResources().getString(R.string.receiving_data_from_pen));
                } else {
                    // A server message is shown only when its MIME type is text/plain. Any other
                    // type, or no server message at all, falls back to the document's own message.
                    if (penDocument.getServerMessage() != null && penDocument.getServerMessage().getMimeType().equals("text/plain")) {
                        messageView.setText(penDocument.getServerMessage().getMessage());
                    } else {
                        messageView.setText(penDocument.getMessage());
                    }
                }
            }

            if (imageView != null) {
                int resourceId = penDocument.getIconId();
                // An icon id of -1 clears the image so a recycled row does not keep the old icon.
                if (resourceId != -1) {
                    imageView.setImageDrawable(App.getContext().getResources().getDrawable(resourceId));
                } else {
                    imageView.setImageBitmap(null);
                }
                // The listener captures this row's document and is set again on every bind, so a
                // reused row always refers to its current document.
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        penDocument.setRetryIn(0); // Bypass retry function and send the document immediately
                    }

                });
                // After setOnClickListener, which makes the view clickable.
                imageView.setClickable(penDocument.isReSendable());
            }

            if (formidableIdView != null) {
                int formidableId = penDocument.getFormidableId();

                // An id of -1 means none and shows blank; 42 shows as #42.
                formidableIdView.setText((formidableId == -1) ? "" : String.format("#%d", formidableId));
            }

            if (paperclipView != null) {
                paperclipView.setVisibility((penDocument.getAttachments().size() > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            // The grey single-selection highlight applies only while the multi-selection is empty.
            // A multi-selected row turns opaque red, and every other row gets the transparent
            // default.
            if (selectedIndex != -1 && position == selectedIndex && mSelectedItemsIds.size() == 0) {
                v.setBackgroundColor(v.getResources().getColor(R.color.LightGrey));
            } else if (mSelectedItemsIds.size() != 0 && mSelectedItemsIds.get(position)) {
                v.setBackgroundColor(Color.argb(255, 200, 000, 000));
            } else {
                v.setBackgroundColor(deselectedColor);
            }
        }

        return v;
    }

    /**
     * Picks a format by calendar day: today gives the short time, the previous day gives the
     * yesterday string, and a day later than six days back gives the weekday name. Anything older
     * gets the medium date. On a Wednesday, a Monday document shows Monday, while one from the
     * previous Thursday, exactly six days back, compares equal rather than greater and shows the
     * date.
     */
    private String formatDate(Date date) {
        DateTime penDocumentDate = new DateTime(date.getTime());
        DateTime now = new DateTime();
        DateTime yesterday = now.minusDays(1);
        DateTime aWeekAgo = now.minusDays(6);

        // Ignores time of day, so 00:01 and 23:59 on the same date compare equal.
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);

        String formattedDate;
        if (comparator.compare(penDocumentDate, now) == 0) {
            formattedDate = timeString;
        } else if (comparator.compare(penDocumentDate, yesterday) == 0) {
            formattedDate = getContext().getString(R.string.yesterday);
        } else if (comparator.compare(penDocumentDate, aWeekAgo) > 0) {
            formattedDate = new SimpleDateFormat("EEEE").format(date);
        } else {
            formattedDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }

        return formattedDate;
    }

    @Override
    public int getCount() {
        return filteredPenDocuments.size();
    }

    @Override
    public PenDocument getItem(int position) {
        return filteredPenDocuments.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class PenDocumentFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<PenDocument> tempPenDocuments = new ArrayList<>();

            for (PenDocument penDocument : PenDocumentStorage.getInstance()) {
                // Keeps documents whose strokes progress is non-zero and whose name contains the
                // constraint, ignoring case. An unnamed document passes the name test, and an
                // empty constraint keeps every document with progress.
                if (penDocument.getStrokesCollection().getProgress() != 0 &&
                        (penDocument.getName() == null ||
                        penDocument.getName().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                    tempPenDocuments.add(penDocument);
                }
            }

            results.values = tempPenDocuments;
            results.count = tempPenDocuments.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is cleared before the count check, so a filter with no matches empties the
            // rows and invalidates the list.
            filteredPenDocuments.clear();
            if (results.count > 0) {
                // The cast holds because performFiltering stores an ArrayList.
                filteredPenDocuments.addAll((ArrayList<PenDocument>) results.values);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
