/*
 * Shows pen documents from a PenDocumentStorage in a list that can be searched, and reports taps
 * to the host activity, which must implement OnPenDocumentSelectedListener. setupListAdapter must
 * be called before the list does anything; until then listAdapter is null and
 * notifyPenDocumentsChanged does nothing. Each refresh runs the adapter's filter again with the
 * last search text. The list is normally single choice; switchEditMode turns on multi-choice modal
 * mode, whose action bar offers delete and select all.
 */
package com.milador.liveforms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

public class DocumentListFragment extends Fragment implements SearchView.OnQueryTextListener {
	private static final String TAG = DocumentListFragment.class.getSimpleName();
	private ListView listView;
	private PenDocumentArrayAdapter listAdapter;
	private OnPenDocumentSelectedListener listener;
	/**
	 * Applied again on every refresh, so the list stays filtered after deletions or storage
	 * changes; empty means no filtering.
	 */
	private String lastSearched = "";
	/**
	 * Read from saved state in onActivityCreated and applied only at the end of setupListAdapter,
	 * so the saved selection takes effect only if setup runs after onActivityCreated.
	 */
	private int lastSelectedIndex = 0;
	/**
	 * True only while switchEditMode has put the list into multi-choice mode; onDestroyActionMode
	 * uses it to switch back to single choice.
	 */
	private boolean multiSelected = false;

	public static DocumentListFragment newInstance() {
        return new DocumentListFragment();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_document_list, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null)
        	lastSelectedIndex = savedInstanceState.getInt("documentListSelectedIndex", 0);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails at once with a message naming the
        // activity, not later on the first tap.
        try {
            listener = (OnPenDocumentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must support OnPenDocumentSelectedListener");
        }
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Before setup there is no adapter, so nothing is saved and a restore falls back to index
    	// 0.
    	if(listAdapter != null)
    		outState.putInt("documentListSelectedIndex", listAdapter.getSelectedIndex());
    }
    
	/**
	 * Sets up the list view with the passed arguments.
	 */
	public void setupListAdapter(final PenDocumentStorage penDocuments) {
	    listAdapter = new PenDocumentArrayAdapter(getActivity(), R.layout.document_row, penDocuments);
    	listView = (ListView) getActivity().findViewById(R.id.documentList);
    	listView.setTextFilterEnabled(true);
    	listView.setAdapter(listAdapter);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Unchecking the last checked row, for example the only one, brings the count to 0
				// and closes the action mode.
				listAdapter.toggleSelection(position);
				if (listAdapter.getSelectedCount() == 0)
					mode.finish();

				mode.setTitle(String.valueOf(listAdapter.getSelectedCount()));
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_delete:
					SparseBooleanArray ids = listAdapter.getSelectedIds();
					// Goes from the last selected entry to the first; documents whose status is
					// SENDING are never removed.
					for (int i = (ids.size() - 1); i >= 0; i--) {
						if (ids.valueAt(i)) {
							PenDocument selecteditem = listAdapter.getItem(ids.keyAt(i));
							if (selecteditem.getStatus() != PenDocument.Status.SENDING)
								penDocuments.remove(selecteditem);
						} 
					}
					// The selection is cleared first, then the list is filtered again so the
					// removed documents drop out of view.
					listAdapter.removeSelection();
					notifyPenDocumentsChanged();
					mode.finish();

					return true;

				case R.id.menu_select_all:
					listAdapter.selectAll();
					// The title shows the adapter count, which covers only the rows that pass the
					// current filter.
					mode.setTitle(String.valueOf(listAdapter.getCount()));
					listView.invalidate();
					return true;

				case R.id.menu_exit_select_mode:
					mode.finish();
					return true;

				default:
					return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Reuses the main activity menu but hides all items except delete, select all and
				// exit, so each action mode starts with an empty selection.
				listAdapter.removeSelection();
				mode.getMenuInflater().inflate(R.menu.activity_main, menu);

				for (int i = 0; i < menu.size(); i += 1) {
					menu.getItem(i).setVisible(false);
				}

				MenuItem menuItem = menu.findItem(R.id.action_delete);
				menuItem.setVisible(true);
				menuItem = menu.findItem(R.id.menu_select_all);
				menuItem.setVisible(true);
				menuItem = menu.findItem(R.id.menu_exit_select_mode);
				menuItem.setVisible(true);

				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				listAdapter.removeSelection();
				listView.invalidate();
				// However the mode ends (delete, the exit item or back), the list goes back to
				// single choice if edit mode had turned multi-choice on.
				if (multiSelected)
					switchEditMode();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
		});
    	
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
	        	Log.d(TAG, "onItemClick: " + position);
	        	PenDocument penDocument = (PenDocument)listView.getItemAtPosition(position);
	        	listener.onPenDocumentSelected(penDocument);
	        	listAdapter.setSelectedIndex(position);
	        }
	    });
	    
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				listAdapter.setSelectedIndex(position);
				// Returning false lets the long click go on to the default handling, such as the
				// context menu registered below.
				return false;
			}
		});
	    listAdapter.setSelectedIndex(lastSelectedIndex);
		registerForContextMenu(listView);
		notifyPenDocumentsChanged();
	}

	@Override
	public boolean onQueryTextChange(String text) {
		lastSearched = text;
		notifyPenDocumentsChanged();
		return true;
	}
	
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	public interface OnPenDocumentSelectedListener {
	    public void onPenDocumentSelected(PenDocument pendocument);
	}
	
	public void notifyPenDocumentsChanged() {
		if(listAdapter != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listAdapter.getFilter().filter(lastSearched);
						
				}
			});
	}
	public void switchEditMode() {
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			multiSelected = true;
			// In multi-choice modal mode, checking row 0 starts the action mode at once; an empty
			// list stays without one.
			if (listAdapter.getCount() > 0)
				listView.setItemChecked(0, true);
		} else {
			multiSelected = false;
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	
}
