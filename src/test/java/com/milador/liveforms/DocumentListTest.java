/*
 * Robolectric tests of MainActivity's document list. Documents are stored through Host before the
 * screen opens; open then waits until the adapter shows the expected row count and lays the list
 * out at a fixed size. Each test inspects rows built straight from the adapter or drives clicks,
 * menus and the action mode. They cover row contents and search, date labels, opening a document
 * in its own activity or beside the list on a large landscape screen, multi-select deletion, the
 * long-press menu, and the settings and quit entries.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;
import com.milador.liveforms.documenttabs.PenDocumentTabsActivity;
import com.milador.liveforms.milador.MiladorStrokesCollection;
import com.milador.liveforms.settings.SettingsActivity;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The main screen: the document list, its search, edit mode, context menu and quit. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    /**
     * Waits for the row count, because the list fills after the activity starts; then measures and
     * lays out at 480 by 1600 so that getChildAt and long clicks reach real child views.
     */
    private void open(int rows) {
        main = Host.startMain(null).get();
        list = main.findViewById(R.id.documentList);
        Host.idleUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the row shows the document's
     * current state apart from the laid-out children.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachDocumentAndTheSearchFiltersByName() throws Exception {
        PenDocument order = Host.storeDocument("Order form", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        order.setFormidableId(42);
        order.setSubmitCount(3);
        order.setServerMessage(new ServerMessage("Thanks for your order"));
        order.addAttachment(Attachment.createBarcodeAttachment(Attachment.createFile(".txt"), "Code"));
        PenDocument visit = Host.storeDocument("Visit report", new byte[] { 2 }, PenDocument.Status.FAILED);
        visit.setMessage("Could not send");
        visit.setServerMessage(new ServerMessage("<p>html</p>", ServerMessage.HTML));
        // A new document with progress 0 is not listed, which is why only three of the four stored
        // documents appear as rows.
        PenDocument hidden = Host.storeDocument("Not started", new byte[] { 3 }, PenDocument.Status.NEW);
        ((MiladorStrokesCollection) hidden.getStrokesCollection()).setProgress(0);
        // A document still receiving shows its progress bar at 40, and its title is hidden.
        PenDocument receiving = Host.storeDocument("Incoming", new byte[] { 4 }, PenDocument.Status.NEW);
        ((MiladorStrokesCollection) receiving.getStrokesCollection()).setStatus(IStrokesCollection.Status.RECEIVING);
        ((MiladorStrokesCollection) receiving.getStrokesCollection()).setProgress(40);

        // The rows come in the order Incoming, Visit report, Order form.
        open(3);
        View incomingRow = row(0);
        ProgressBar receivingBar = incomingRow.findViewById(R.id.progressBarReceiving);
        assertEquals(View.VISIBLE, receivingBar.getVisibility());
        assertEquals(40, receivingBar.getProgress());
        assertEquals(View.INVISIBLE, incomingRow.findViewById(R.id.title).getVisibility());
        View visitRow = row(1);
        assertEquals("Visit report", text(visitRow, R.id.title));
        assertEquals("Could not send", text(visitRow, R.id.message));
        // No formidable id was set here, so the field is empty; the order's id 42 shows as "#42"
        // below.
        assertEquals("", text(visitRow, R.id.formidable_id));
        // The paper clip follows the attachments: hidden for the visit, visible for the order,
        // which holds a barcode attachment.
        assertEquals(View.INVISIBLE, visitRow.findViewById(R.id.paperClip).getVisibility());
        assertEquals(View.GONE, visitRow.findViewById(R.id.progressBarReceiving).getVisibility());
        visitRow.findViewById(R.id.icon).performClick(); // resend now
        // The retry time is compared with the clock after the click, so it must lie at or before
        // now.
        assertTrue(visit.getRetryTime().getTime() <= System.currentTimeMillis());
        View orderRow = row(2);
        assertEquals("Order form", text(orderRow, R.id.title));
        assertEquals("#42", text(orderRow, R.id.formidable_id));
        assertEquals("Sent 3 times", text(orderRow, R.id.submit_count));
        assertEquals("Thanks for your order", text(orderRow, R.id.message));
        assertEquals(View.VISIBLE, orderRow.findViewById(R.id.paperClip).getVisibility());

        // The options menu is built into a RoboMenu by hand to reach the search view and to check
        // for the debug entry.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(DEBUG_SETTINGS.debugMenuItemNumber)); // no debug entry
        ((SearchView) menu.findItem(R.id.search_view).getActionView()).setQuery("ORDER", false);
        Host.idleUntil("the filter", () -> list.getAdapter().getCount() == 1);
        assertEquals("Order form", text(row(0), R.id.title));
    }

    @Test
    public void timeLabelsFollowTheCalendarDay() throws Exception {
        // Dates of now and one, three and ten days back produce the four kinds of label: time of
        // day, "Yesterday", weekday name and medium date.
        DateTime now = DateTime.now();
        long[] dates = { now.getMillis(), now.minusDays(1).getMillis(), now.minusDays(3).getMillis(), now.minusDays(10).getMillis() };
        for (int i = 0; i < dates.length; i++) {
            Host.storeDocument("D" + i, new byte[] { 1 }, PenDocument.Status.COMPLETED).setDate(new Date(dates[i]));
        }
        // Sorting after the dates are set puts the newest first, matching rows 0 to 3 against
        // dates 0 to 3.
        PenDocumentStorage.getInstance().sort();

        open(4);
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(dates[0])), text(row(0), R.id.time));
        assertEquals("Yesterday", text(row(1), R.id.time));
        assertEquals(new SimpleDateFormat("EEEE").format(new Date(dates[2])), text(row(2), R.id.time));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dates[3])), text(row(3), R.id.time));
    }

    @Test
    public void rowClickOpensTheDocument() throws Exception {
        PenDocument document = Host.storeDocument("Order form", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        open(1);

        // On a normal-size screen a click starts PenDocumentTabsActivity with the document's id as
        // a long extra.
        list.performItemClick(row(0), 0, 0);

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PenDocumentTabsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(document.getId(), opened.getLongExtra("documentId", -1));
    }

    /**
     * The xlarge-land qualifier selects the two-pane layout, with the details fragment beside the
     * list.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onALargeScreenARowClickShowsTheDocumentBesideTheList() throws Exception {
        PenDocument first = Host.storeDocument("First", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        first.setFirstPage("1.2.3.4");
        Host.storeDocument("Second", new byte[] { 2 }, PenDocument.Status.COMPLETED);
        open(2);
        View placeholder = main.findViewById(R.id.noDocumentSelectedTextView);
        View details = main.getFragmentManager().findFragmentById(R.id.documentDetailsFragment).getView();
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        // Finds the row that holds "First", because the test does not rely on the order of the two
        // rows.
        int row = list.getAdapter().getItem(0) == first ? 0 : 1;
        // Clears earlier starts so the null check below shows the click started no activity.
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(row(row), row, row);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("First", text(details, R.id.title));
        assertEquals("1.2.3.4", text(details, R.id.page_address));
        // The chosen document's details come with three action bar tabs.
        assertEquals(3, main.getActionBar().getTabCount());
        assertEquals(View.INVISIBLE, placeholder.getVisibility());
        list.performItemClick(row(1 - row), 1 - row, 1 - row);
        assertEquals("Second", text(details, R.id.title));

        // Removing the shown document from storage resets the details: empty title, placeholder
        // visible again, no tabs.
        PenDocumentStorage.getInstance().remove((PenDocument) list.getAdapter().getItem(1 - row));
        assertEquals("", text(details, R.id.title));
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(0, main.getActionBar().getTabCount());
    }

    @Test
    public void editModeDeletesTheSelectedDocumentsButNotOneBeingSent() throws Exception {
        // The document being sent must survive the delete, while the failed one also loses its
        // strokes file.
        PenDocument sending = Host.storeDocument("Sending", new byte[] { 1 }, PenDocument.Status.SENDING);
        PenDocument failed = Host.storeDocument("Failed", new byte[] { 2 }, PenDocument.Status.FAILED);
        Host.storeDocument("Kept", new byte[] { 3 }, PenDocument.Status.COMPLETED);
        open(3);

        shadowOf(main).clickMenuItem(R.id.menu_edit_mode);
        // The action mode is read from ListView's private mChoiceActionMode field, the only place
        // this test reaches it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("1", mode.getTitle().toString()); // edit mode starts with the first row chosen
        // Clicking the one chosen row unchecks it, and the list goes back to single choice.
        list.performItemClick(row(0), 0, 0);
        assertNull(ReflectionHelpers.getField(list, "mChoiceActionMode")); // none chosen ends it
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());

        shadowOf(main).clickMenuItem(R.id.menu_edit_mode);
        mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);

        // Deletion shows after the wait; only "Sending" remains, in memory and in the database.
        Host.idleUntil("the list to refresh", () -> list.getAdapter().getCount() == 1);
        List<PenDocument> left = new ArrayList<>(PenDocumentStorage.getInstance());
        assertEquals(1, left.size());
        assertTrue(left.contains(sending));
        // Deleting also removes the document's strokes file from disk.
        assertFalse(((MiladorStrokesCollection) failed.getStrokesCollection()).getFileObject().exists());
        assertEquals(1, PenDocumentSQLiteOpenHelper.getInstance(main).getPenDocuments().size());
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
    }

    @Test
    public void contextMenuOffersWhatFitsTheDocument() throws Exception {
        PenDocument failed = Host.storeDocument("Failed", new byte[] { 1 }, PenDocument.Status.FAILED);
        PenDocument done = Host.storeDocument("Done", new byte[] { 2 }, PenDocument.Status.COMPLETED);
        PenDocument incoming = Host.storeDocument("Incoming", new byte[] { 3 }, PenDocument.Status.NEW);
        ((MiladorStrokesCollection) incoming.getStrokesCollection()).setProgress(0); // not listed yet
        open(2);

        AlertDialog menu = longPress(0); // "Done": nothing to resend, no scanner installed
        // For "Done" the menu has four entries and entry 2 is disabled.
        assertEquals(4, menu.getListView().getAdapter().getCount());
        assertFalse(item(menu, 2).isEnabled());
        menu.dismiss();

        // Registers an activity that resolves the scanner's SCAN intent, so the menu treats a
        // scanner as installed.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").setPackage("com.google.zxing.client.android"), scanner);
        menu = longPress(1); // "Failed"
        assertEquals(5, menu.getListView().getAdapter().getCount());
        assertTrue(item(menu, 3).isEnabled());
        Host.clickItem(menu, 1); // new picture
        // The picture entry starts AttachmentActivity for this document with capture type
        // NEW_IMAGE.
        Intent attach = shadowOf(main).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(failed.getId(), attach.getLongExtra("documentId", -1));
        assertEquals("NEW_IMAGE", attach.getStringExtra("captureType"));

        // Each long press opens a new dialog, so the menu is fetched again for every action.
        Host.clickItem(longPress(1), 3); // resend: due now
        assertTrue(failed.getRetryTime().getTime() <= System.currentTimeMillis());

        Host.clickItem(longPress(0), 4); // delete "Done"
        Host.idleUntil("the list to refresh", () -> list.getAdapter().getCount() == 1);
        assertFalse(PenDocumentStorage.getInstance().contains(done));
        // "Incoming", which is not listed, stays in storage after the delete.
        assertTrue(PenDocumentStorage.getInstance().contains(incoming));
    }

    /**
     * Long-presses the laid-out child view, which is why open lays the list out, and returns the
     * dialog that appears.
     */
    private AlertDialog longPress(int position) {
        list.getChildAt(position).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The adapter items of the menu dialog are MenuItems, so each entry's enabled state can be
     * read.
     */
    private static MenuItem item(AlertDialog menu, int item) {
        return (MenuItem) menu.getListView().getAdapter().getItem(item);
    }

    @Test
    public void menuOpensSettingsAndQuitStopsTheServiceAndCloses() throws Exception {
        open(0);
        // Clears what the application started while launching, so the checks below see only what
        // the menu entries start.
        shadowOf(Host.app()).clearNextStartedActivities();

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Quit stops PenPusherService and finishes the activity.
        shadowOf(main).clickMenuItem(R.id.menu_quit);

        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(PenPusherService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
