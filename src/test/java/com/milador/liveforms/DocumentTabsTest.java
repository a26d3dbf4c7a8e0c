/*
 * Robolectric tests of PenDocumentTabsActivity. Each opens the activity for a document id and
 * inspects the action bar tabs, the pager and the fragment hosted in android.R.id.content. They
 * cover which tab a document opens on, the placeholder for an unknown or removed document, the
 * fragment following a document merged under the same formidable id, and the attachments grid with
 * its add tile, status displays and clicks.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.milador.liveforms.documenttabs.PenDocumentTabsActivity;
import com.milador.liveforms.documenttabs.PenDocumentTabsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;

/** A document's tabs: PenDocumentTabsActivity, its fragment and pager, and the attachments tab. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTabsTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.startMain(null);
    }

    /**
     * The id travels as the documentId extra, the same key the list and attachment screens use.
     */
    private static Activity open(long documentId) {
        Intent intent = new Intent(Host.app(), PenDocumentTabsActivity.class).putExtra("documentId", documentId);
        Activity tabs = Robolectric.buildActivity(PenDocumentTabsActivity.class, intent).setup().get();
        // The condition is always true, so the wait ends at its first check.
        Host.idleUntil("the tabs", () -> true);
        return tabs;
    }

    /**
     * The fragment is hosted in android.R.id.content, the activity's root container.
     */
    private static PenDocumentTabsFragment fragment(Activity tabs) {
        return (PenDocumentTabsFragment) tabs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void documentWithoutServerIdOpensOnTheAttachmentsTab() throws Exception {
        // With no formidable id set, the document opens on tab 1, the attachments tab, instead of
        // tab 0.
        PenDocument document = Host.storeDocument("Order form", new byte[] { 1 }, PenDocument.Status.NEW);

        Activity tabs = open(document.getId());

        assertEquals(3, tabs.getActionBar().getTabCount());
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.noDocumentSelectedTextView).getVisibility());
        // Selecting a tab in the action bar moves the pager to the same index.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2));
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void unknownOrDeletedDocumentShowsThePlaceholderAndAReplacementIsFollowed() throws Exception {
        // No stored document has this id, so no tabs are added and the placeholder shows.
        Activity unknown = open(12345);
        assertEquals(0, unknown.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.noDocumentSelectedTextView).getVisibility());

        PenDocument first = Host.storeDocument("First", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        first.setFormidableId(7);
        Activity tabs = open(first.getId());
        // "Second" gets the same formidable id 7 as "First"; merging it replaces "First", and the
        // open fragment switches to "Second".
        PenDocument second = Host.storeDocument("Second", new byte[] { 2 }, PenDocument.Status.COMPLETED);
        second.setFormidableId(7);
        PenDocumentStorage.getInstance().mergeWithExistingPenDocument(second);
        // Reads the fragment's private penDocument field to check it holds the very same object.
        assertSame(second, ReflectionHelpers.getField(fragment(tabs), "penDocument"));

        // Removing the followed document clears the tabs and shows the placeholder again.
        PenDocumentStorage.getInstance().remove(second);
        assertEquals(0, tabs.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.noDocumentSelectedTextView).getVisibility());
    }

    @Test
    public void attachmentsTabShowsATileEachAndAddsNewOnes() throws Exception {
        PenDocument document = Host.storeDocument("Order form", new byte[] { 1 }, PenDocument.Status.NEW);
        File pictureFile = Attachment.createFile(".png");
        try (OutputStream out = new FileOutputStream(pictureFile)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Attachment picture = Attachment.create(pictureFile, "Shelf");
        // One attachment still sending and one already sent exercise both status displays.
        picture.setStatus(Attachment.Status.SENDING);
        document.addAttachment(picture);
        File barcodeFile = Attachment.createFile(".txt");
        try (FileWriter out = new FileWriter(barcodeFile)) {
            out.write("4006381333931");
        }
        Attachment barcode = Attachment.createBarcodeAttachment(barcodeFile, "Code");
        barcode.setStatus(Attachment.Status.SENT);
        document.addAttachment(barcode);

        Activity tabs = open(document.getId());
        GridView grid = tabs.findViewById(R.id.gridView);
        // Three tiles: the add tile first, then one per attachment in the order they were added.
        assertEquals(3, grid.getAdapter().getCount());
        View add = grid.getAdapter().getView(0, null, grid);
        assertEquals("Add attachment", ((TextView) add.findViewById(R.id.textView)).getText().toString());
        View shelf = grid.getAdapter().getView(1, null, grid);
        assertEquals("Shelf", ((TextView) shelf.findViewById(R.id.textView)).getText().toString());
        // The sending attachment shows a progress bar; the sent one hides it and shows the
        // attachment_ok icon instead.
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(picture.getThumbNail()); // made once, then kept
        assertTrue(new File(picture.getThumbNail()).exists());
        View code = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.INVISIBLE, code.findViewById(R.id.progressBar).getVisibility());
        assertEquals(R.drawable.attachment_ok, shadowOf(((android.widget.ImageView) code.findViewById(R.id.statusIconView)).getDrawable()).getCreatedFromResId());

        // Clicking the barcode tile shows its content in a toast, after a blank line.
        grid.performItemClick(code, 2, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n\n4006381333931\n"));
        // The add tile starts AttachmentActivity for a result, with capture type ALL and this
        // document's id.
        grid.performItemClick(add, 0, 0);
        Intent attach = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(AttachmentActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals("ALL", attach.getStringExtra("captureType"));
        assertEquals(document.getId(), attach.getLongExtra("documentId", -1));
    }
}
