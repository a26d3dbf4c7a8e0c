/*
 * Shows the chosen pen document in a pager of pages driven by action bar tabs, and keeps the
 * selected tab, the current page and the shown document in step. onCreateView takes the document
 * id from the arguments or saved state and builds the adapter with it. It then registers with the
 * document storage and hands the looked-up document to setPenDocument. setPenDocument hides or
 * shows the tabs and passes the document to the current page and the details fragment. Storage
 * delete and replace callbacks go back through setPenDocument; the listener is removed in
 * onDestroy.
 */
package com.milador.liveforms.documenttabs;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.liveforms.PenDocument;
import com.milador.liveforms.PenDocumentStorage;
import com.milador.liveforms.PenDocumentStorageChangeListener;
import com.milador.liveforms.R;

import java.util.Map;
import java.util.WeakHashMap;

public class PenDocumentTabsFragment extends Fragment implements ActionBar.TabListener, PenDocumentStorageChangeListener {

    private static final String TAG = "PenDocumentTabsActivity";

    /**
     * Page and tab indices; createTab and createFragment both switch on these same values, so the
     * tab at a position and the page at that position always match.
     */
    private static final int RESPONSE_FRAGMENT_ID = 0;
    private static final int ATTACHMENT_FRAGMENT_ID = 1;
    private static final int DOCUMENT_VIEW_FRAGMENT_ID = 2;
    private static final int DOCUMENT_VIEW_TEXT_FRAGMENT_ID = 3;

    /**
     * Bounds the tabs array, the tab creation loop, the tab count check in showTabs and the
     * adapter's getCount, so with the value 3 only ids 0, 1 and 2 get a tab and a page.
     */
    private static int NUM_TABS = 3;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    private View noDocumentSelectedView;
    private ActionBar actionBar;
    /**
     * Built once in onCreateView, then added to or removed from the action bar as a document
     * appears or goes away.
     */
    private ActionBar.Tab[] tabs = new ActionBar.Tab[NUM_TABS];
    /**
     * Null means no document is selected; the storage callbacks compare against it by identity.
     */
    private PenDocument penDocument;

    public PenDocumentTabsFragment() {
    }

    @Override
    public void onDestroy() {
        // Unregisters from the storage singleton so its change callbacks stop reaching this
        // fragment once it is destroyed.
        PenDocumentStorage.getInstance().removePenDocumentStorageChangeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is the fallback when no id is given. Saved state wins over the arguments, even when
        // it lacks the key: if the arguments hold 5 but the saved bundle has no id, the result is
        // -1.
        long documentId = -1;
        Bundle arguments = getArguments();
        if (arguments != null) {
            documentId = arguments.getLong("documentId", -1);
        }
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getLong("documentId", -1);
        }

        View view = inflater.inflate(R.layout.fragment_pen_document_tabs, container, false);

        noDocumentSelectedView = view.findViewById(R.id.noDocumentSelectedTextView);

        // Requires the hosting activity to have an action bar; tabs navigation mode is needed for
        // the tabs added later.
        actionBar = getActivity().getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getFragmentManager(), documentId);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps one page on each side of the current one alive, so neighbouring fragments stay in
        // the adapter's map.
        mViewPager.setOffscreenPageLimit(1);
        // Page-to-tab half of a two-way sync; onTabSelected moves the pager when a tab is chosen.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keep the selected tab in sync with the current page.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < NUM_TABS; i++) {
            // Tabs are only created here; they reach the action bar through showTabs once a
            // document is set.
            tabs[i] = createTab(i);
        }

        PenDocumentStorage penDocuments = PenDocumentStorage.getInstance();
        // Registered before setPenDocument so a delete or replace of the shown document is routed
        // back here.
        penDocuments.addPenDocumentStorageChangeListener(this);

        // When the lookup gives null, setPenDocument removes the tabs and shows the no-document
        // text.
        setPenDocument(PenDocumentStorage.getInstance().getDocumentById(documentId));

        // If the document has no server id yet, go to the attachment tab
        if (penDocument != null && penDocument.getFormidableId() == -1) {
            mViewPager.setCurrentItem(ATTACHMENT_FRAGMENT_ID);
            // The attachment page may not be instantiated yet; getFragment then returns null and
            // the document is not pushed to it.
            mSectionsPagerAdapter.notifyDataSetChanged();
            BaseDocumentViewFragment fragment = mSectionsPagerAdapter.getFragment(ATTACHMENT_FRAGMENT_ID);
            if (fragment != null) {
                fragment.setPenDocument(penDocument);
            }
        }
        else {
            // The documentId given to the adapter already fixes which document each created page
            // loads; this pushes the document object to the details fragment only.
            updatePenDocumentDetailsFragment(penDocument);
        }

        return view;
    }

    private void showTabs() {
        // Comparing against NUM_TABS stops the tabs from being added twice when one non-null
        // document replaces another.
        if (actionBar.getTabCount() != NUM_TABS) {
            addTabs();
        }
    }

    private void addTabs() {
        for (int i = 0; i < tabs.length; i++) {
            actionBar.addTab(tabs[i]);
        }
    }

    private void removeTabs() {
        actionBar.removeAllTabs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a document is shown; a restore without the key falls back to -1.
        if (penDocument != null) {
            outState.putLong("documentId", penDocument.getId());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.v(TAG, "onTabSelected: " + tab.getPosition());
        mViewPager.setCurrentItem(tab.getPosition());
        // After moving the pager, the document is pushed into the selected page if that page is
        // instantiated; getFragment returns null otherwise.
        mSectionsPagerAdapter.notifyDataSetChanged();

        // Set pen document on fragment
        BaseDocumentViewFragment fragment = mSectionsPagerAdapter.getFragment(tab.getPosition());
        if (fragment != null) {
            fragment.setPenDocument(penDocument);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.v(TAG, "onTabUnselected: " + tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Log.v(TAG, "onTabReselected: " + tab.getPosition());
    }

    /**
     * Maps a tab id to its icon, with this fragment as every tab's listener; an id outside 0..3
     * throws.
     */
    private ActionBar.Tab createTab(int tabId) {
        ActionBar.Tab tab;
        switch (tabId) {
            case RESPONSE_FRAGMENT_ID: {
                tab = actionBar.newTab().setIcon(R.drawable.tab_validate).setTabListener(this);
                break;
            }
            case ATTACHMENT_FRAGMENT_ID: {
                tab = actionBar.newTab().setIcon(R.drawable.tab_attach).setTabListener(this);
                break;
            }
            case DOCUMENT_VIEW_FRAGMENT_ID: {
                tab = actionBar.newTab().setIcon(R.drawable.tab_docview).setTabListener(this);
                break;
            }
            case DOCUMENT_VIEW_TEXT_FRAGMENT_ID: {
                tab = actionBar.newTab().setIcon(R.drawable.tab_docviewedit)
                        .setTabListener(this);
                break;
            }
            default : {
                throw new RuntimeException("Trying to create tab with id that doesn't exist");
            }
        }
        return tab;
    }

    /**
     * Order: store the document, toggle the tabs, toggle the empty-state text, update the current
     * page, then update the details fragment. With null, tabs are removed, the text is shown and
     * both fragments receive null.
     */
    public void setPenDocument(PenDocument document) {
        Log.d(TAG, "setPenDocument: " + document);

        penDocument = document;

        if (penDocument == null) {
            removeTabs();
        }
        else {
            showTabs();
        }

        // INVISIBLE rather than GONE keeps the text view's layout space when a document is shown.
        noDocumentSelectedView.setVisibility(penDocument == null ? View.VISIBLE : View.INVISIBLE);

        // Only the current page is updated here; other pages get the document when their tab is
        // selected.
        int tabPos = mViewPager.getCurrentItem();

        // Set document on active fragment
        BaseDocumentViewFragment fragment = mSectionsPagerAdapter.getFragment(tabPos);
        if (fragment != null) {
            fragment.setPenDocument(document);
        }

        updatePenDocumentDetailsFragment(penDocument);
    }

    @Override
    public void onPenDocumentDeleted(PenDocument deletedPenDocument) {
        // Identity check: only the exact object being shown clears the view.
        if (deletedPenDocument == penDocument) {
            setPenDocument(null);
        }
    }

    @Override
    public void onPenDocumentAdded(PenDocument penDocument) {
    }

    @Override
    public void onPenDocumentSaved(PenDocument penDocument) {
    }

    @Override
    public void onPenDocumentReplaced(PenDocument originalDocument, PenDocument replacedByDocument) {
        // The replacement object takes over the tabs, pages and details fragment through
        // setPenDocument.
        if (originalDocument == penDocument) {
            setPenDocument(replacedByDocument);
        }
    }

    private void updatePenDocumentDetailsFragment(PenDocument penDocument) {

        // Looked up by view id in this fragment's fragment manager; when the layout has no such
        // fragment, nothing is updated.
        DocumentDetailsFragment documentDetailsFragment = (DocumentDetailsFragment) getFragmentManager().findFragmentById(R.id.documentDetailsFragment);
        if (documentDetailsFragment != null) {
            documentDetailsFragment.setPenDocument(penDocument);
        }
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private long documentId;

        /**
         * Position to live page fragment, filled in instantiateItem and cleared in destroyItem;
         * getFragment reads only this map.
         */
        Map<Integer, BaseDocumentViewFragment> pageReferenceMap = new WeakHashMap<>();

        public SectionsPagerAdapter(FragmentManager fm, long documentId) {
            super(fm);
            // Fixed at construction, so every page created later gets this id even after
            // setPenDocument switches documents.
            this.documentId = documentId;
        }

        @Override
        public BaseDocumentViewFragment getItem(int position) {
            Log.d(TAG, "getItem: " + position);
            return createFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either returns the existing page fragment or creates one through
            // getItem; both are recorded here.
            BaseDocumentViewFragment fragment = (BaseDocumentViewFragment)super.instantiateItem(container, position);
            pageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            pageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }

        public BaseDocumentViewFragment getFragment(int index) {
            return pageReferenceMap.get(index);
        }

        private BaseDocumentViewFragment createFragment(int index) {
            BaseDocumentViewFragment fragment;
            switch (index) {
                case RESPONSE_FRAGMENT_ID: {
                    fragment = PenDocumentResponseFragment.newInstance(documentId);
                    break;
                }
                case ATTACHMENT_FRAGMENT_ID: {
                    fragment = PenDocumentAttachmentFragment.newInstance(documentId);
                    break;
                }
                case DOCUMENT_VIEW_FRAGMENT_ID: {
                    // The boolean separates the two document views that share one fragment class.
                    fragment = PenDocumentDocumentViewFragment.newInstance(documentId, false);
                    break;
                }
                case DOCUMENT_VIEW_TEXT_FRAGMENT_ID: {
                    fragment = PenDocumentDocumentViewFragment.newInstance(documentId, true);
                    break;
                }
                default : {
                    throw new IllegalArgumentException("Invalid tab index");
                }
            }
            return fragment;
        }
    }
}
