/*
 * Robolectric tests of PenDocumentStorage and its SQLite helper on formidable.db. What a document
 * saved before Host.newProcess() is expected to look like after reload: its fields, location,
 * strokes and attachments, a SENDING document turned into RETRY, and a document without a strokes
 * row dropped. Hand-built databases at schema versions 1 to 4 must open as version 5. The tests
 * also cover the sendable and resendable rules, merging documents that share a formidable id, and
 * remove and save. Each test begins from Host.newProcess().
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;
import com.milador.liveforms.milador.MiladorStrokesCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** PenDocumentStorage and formidable.db: what survives a new process, upgrades, and the storage rules. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    /**
     * Casts to MiladorStrokesCollection to reach getBytes, setStatus and getFileObject; a document
     * holding another collection type would make this throw ClassCastException.
     */
    private static MiladorStrokesCollection strokes(PenDocument document) {
        return (MiladorStrokesCollection) document.getStrokesCollection();
    }

    @Test
    public void documentsSurviveANewProcess() throws Exception {
        PenDocument order = Host.storeDocument("Order form", new byte[] { 1, 2 }, PenDocument.Status.COMPLETED);
        order.setFormidableId(42);
        order.setFirstPage("1.2.3.4");
        order.setSubmitCount(2);
        order.setUnsavedValues("[{\"name\":\"comment\"}]");
        order.setMessage("An attachment could not be sent");
        order.setServerMessage(new ServerMessage("<p>Thanks</p>", ServerMessage.HTML));
        Location location = new Location("gps");
        location.setLatitude(59.33);
        location.setLongitude(18.07);
        location.setTime(1700000000000L);
        order.setLocation(location);
        order.addAttachment(Attachment.create(Attachment.createFile(".jpg"), "Shelf"));
        order.addAttachment(Attachment.createBarcodeAttachment(Attachment.createFile(".txt"), "Code"));
        // The fields, location and attachments set above are saved explicitly here, so the reload
        // below sees them.
        PenDocumentStorage.getInstance().save(order);
        Host.storeDocument("Sending", new byte[] { 3 }, PenDocument.Status.SENDING);
        PenDocument broken = Host.storeDocument("Broken", new byte[] { 4 }, PenDocument.Status.NEW);
        SQLiteDatabase db = PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getWritableDatabase();
        // Deleting only the strokesCollection row leaves a penDocuments row with no strokes. After
        // the reload this document must be missing both from storage and from the table (see the
        // last assertion).
        db.delete("strokesCollection", "penDocument_id=?", new String[] { String.valueOf(broken.getId()) });

        Host.newProcess();
        // Reads the storage after the new process, so everything asserted below must come from the
        // database.
        List<PenDocument> loaded = new ArrayList<>(PenDocumentStorage.getInstance());

        // Three documents were stored; the broken one is dropped on load, leaving 2.
        assertEquals(2, loaded.size());
        // The SENDING document is expected first although it was stored after the Order form, so
        // these indexes depend on the order in which PenDocumentStorage iterates.
        PenDocument sending = loaded.get(0);
        // A document left in SENDING comes back as RETRY with a retry time not in the future, so
        // it can be sent again straight away.
        assertEquals(PenDocument.Status.RETRY, sending.getStatus());
        assertTrue(sending.getRetryTime().getTime() <= System.currentTimeMillis());
        PenDocument reloaded = loaded.get(1);
        assertEquals("Order form", reloaded.getName());
        assertEquals(42, reloaded.getFormidableId());
        assertEquals("1.2.3.4", reloaded.getFirstPage());
        assertEquals(2, reloaded.getSubmitCount());
        assertEquals("[{\"name\":\"comment\"}]", reloaded.getUnsavedValues());
        assertEquals("An attachment could not be sent", reloaded.getMessage());
        assertEquals("<p>Thanks</p>", reloaded.getServerMessage().getMessage());
        assertEquals(ServerMessage.HTML, reloaded.getServerMessage().getMimeType());
        assertEquals(18.07, reloaded.getLocation().getLongitude(), 1e-9);
        assertEquals(1700000000000L, reloaded.getLocation().getTime());
        // The reloaded strokes must report STF2 and keep both bytes stored at the start.
        assertEquals(IStrokesCollection.StrokeFormat.STF2, reloaded.getStrokesCollection().getStrokeFormat());
        assertEquals(2, strokes(reloaded).getBytes().length);
        // Attachments come back in the order they were added: the .jpg as IMAGE, and the barcode
        // one keeping its BARCODE type and its name "Code".
        assertEquals(Attachment.Type.IMAGE, reloaded.getAttachments().get(0).getType());
        assertEquals("Code", reloaded.getAttachments().get(1).getName());
        assertEquals(Attachment.Type.BARCODE, reloaded.getAttachments().get(1).getType());
        // The helper reads the table directly, so 2 shows that the broken row was deleted during
        // loading, not just left out of the list.
        assertEquals(2, PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().size()); // broken row gone
    }

    @Test
    public void olderDatabasesAreUpgraded() throws Exception {
        // For each schema version 1 to 4, builds formidable.db by hand and then lets
        // PenDocumentStorage open it through the helper; newProcess at the top of each pass makes
        // the helper open the new file.
        for (int version = 1; version <= 4; version++) {
            Host.newProcess();
            File file = Host.app().getDatabasePath("formidable.db");
            file.getParentFile().mkdirs();
            // Deletes the previous pass's database so each version starts from an empty file;
            // mkdirs creates the databases folder on the first pass.
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // Columns grow with the version: version 1 has neither unsavedValues nor message,
            // version 2 adds unsavedValues, and versions 3 and 4 also have message. Versions 1 and
            // 2 also get a historyMessages table, and version 4 a strokesSession table.
            old.execSQL("CREATE TABLE penDocuments (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER NOT NULL, "
                    + "formidableId INTEGER, name VARCHAR(128), date INTEGER, retryTime INTEGER, submitCount INTEGER, "
                    + "pageAddress VARCHAR(20)" + (version >= 2 ? ", unsavedValues TEXT" : "")
                    + (version >= 3 ? ", message TEXT" : "") + ")");
            old.execSQL("CREATE TABLE strokesCollection (_id INTEGER PRIMARY KEY AUTOINCREMENT, penDocument_id INTEGER, "
                    + "name VARCHAR(128), strokeFormat INTEGER NOT NULL, status INTEGER NOT NULL, file VARCHAR(256))");
            old.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER NOT NULL, "
                    + "penDocument_id INTEGER, name VARCHAR(256), file VARCHAR(256), mimeType VARCHAR(128), "
                    + "thumbnail VARCHAR(256), retryTime INTEGER)");
            old.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, penDocument_id INTEGER, "
                    + "longitude INTEGER, latitude INTEGER, time INTEGER, accuracy INTEGER, provider VARCHAR(256))");
            old.execSQL("CREATE TABLE serverMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, penDocument_id INTEGER, "
                    + "message VARCHAR(256), mimeType VARCHAR(128))");
            if (version < 3) {
                old.execSQL("CREATE TABLE historyMessages (_id INTEGER PRIMARY KEY)");
            }
            if (version == 4) {
                old.execSQL("CREATE TABLE strokesSession (_id INTEGER PRIMARY KEY)");
            }
            // Status is stored as the enum ordinal, so reordering PenDocument.Status would change
            // what these old rows mean.
            old.execSQL("INSERT INTO penDocuments (status, formidableId, name, date, retryTime, submitCount) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] { PenDocument.Status.COMPLETED.ordinal(), 9, "Old form", 1000L, 0L, 1 });
            // penDocument_id 1 is the id AUTOINCREMENT gives the single document row above.
            // Because of this strokes row the document is not dropped on load, unlike the broken
            // one in documentsSurviveANewProcess.
            old.execSQL("INSERT INTO strokesCollection (penDocument_id, name, strokeFormat, status, file) VALUES (1, 'old', 0, 1, 'old.pgc')");
            // An old attachment row with mimeType image/jpeg must load as an IMAGE attachment.
            old.execSQL("INSERT INTO attachments (status, penDocument_id, name, file, mimeType, retryTime) VALUES (2, 1, 'Photo', 'p.jpg', 'image/jpeg', 0)");
            // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its
            // own version to decide whether to run its upgrade.
            old.setVersion(version);
            old.close();

            List<PenDocument> loaded = new ArrayList<>(PenDocumentStorage.getInstance());

            assertEquals(1, loaded.size());
            assertEquals("Old form", loaded.get(0).getName());
            assertEquals(Attachment.Type.IMAGE, loaded.get(0).getAttachments().get(0).getType());
            // unsavedValues must read as null in every version, including versions 2 to 4 where
            // the column exists but the insert left it empty.
            assertNull(loaded.get(0).getUnsavedValues());
            assertEquals(5, PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getReadableDatabase().getVersion());
        }
    }

    @Test
    public void sendableAndResendableRules() throws Exception {
        PenDocument document = Host.storeDocument("Form", new byte[] { 1 }, PenDocument.Status.NEW);
        // A NEW document whose strokes are complete can be sent, but it is not resendable.
        assertTrue(document.isSendable());
        assertFalse(document.isReSendable());
        document.setStatus(PenDocument.Status.FAILED);
        // Right after the change to FAILED the document is resendable but not sendable. It becomes
        // sendable only once its retry time is set 1 s in the past.
        assertFalse(document.isSendable()); // waits for its retry time
        assertTrue(document.isReSendable());
        document.setRetryTime(new Date(System.currentTimeMillis() - 1000));
        assertTrue(document.isSendable());
        document.setStatus(PenDocument.Status.COMPLETED);
        assertFalse(document.isSendable());
        assertFalse(document.isReSendable());
        // With its strokes still RECEIVING, even a NEW document is not sendable.
        strokes(document).setStatus(IStrokesCollection.Status.RECEIVING);
        document.setStatus(PenDocument.Status.NEW);
        assertFalse(document.isSendable());

        Attachment attachment = Attachment.create(Attachment.createFile(".jpg"), "Photo");
        assertTrue(attachment.isSendable());
        attachment.setStatus(Attachment.Status.FAILED);
        assertFalse(attachment.isSendable());
        // A retry delay of -1 puts the attachment's retry in the past, so the FAILED attachment
        // becomes sendable; a SENT attachment is never sendable.
        attachment.setRetryIn(-1);
        assertTrue(attachment.isSendable());
        attachment.setStatus(Attachment.Status.SENT);
        assertFalse(attachment.isSendable());
    }

    @Test
    public void mergeTakesOverWhatTheServerDocumentHad() throws Exception {
        PenDocumentStorage storage = PenDocumentStorage.getInstance();
        // Three documents share formidable id 7 (Earlier, COMPLETED with submitCount 2 and a
        // photo; Not sent, FAILED; Latest, COMPLETED with submitCount 1). Other form has id 8 and
        // must be left alone.
        PenDocument completed = Host.storeDocument("Earlier", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        completed.setFormidableId(7);
        completed.setSubmitCount(2);
        Attachment photo = Attachment.create(Attachment.createFile(".jpg"), "Photo");
        completed.addAttachment(photo);
        PenDocument failed = Host.storeDocument("Not sent", new byte[] { 2 }, PenDocument.Status.FAILED);
        failed.setFormidableId(7);
        PenDocument other = Host.storeDocument("Other form", new byte[] { 3 }, PenDocument.Status.COMPLETED);
        other.setFormidableId(8);
        PenDocument latest = Host.storeDocument("Latest", new byte[] { 4 }, PenDocument.Status.COMPLETED);
        latest.setFormidableId(7);
        latest.setSubmitCount(1);
        List<PenDocument> replaced = new ArrayList<>();
        storage.addPenDocumentStorageChangeListener(new PenDocumentStorageChangeListener() {
            public void onPenDocumentAdded(PenDocument penDocument) { }
            public void onPenDocumentDeleted(PenDocument penDocument) { }
            public void onPenDocumentSaved(PenDocument penDocument) { }
            public void onPenDocumentReplaced(PenDocument penDocument, PenDocument newPenDocument) {
                replaced.add(penDocument);
                assertSame(latest, newPenDocument);
            }
        });

        // Expected result for latest: submitCount 2 + 1 = 3, and the photo moved over from
        // Earlier, whose list ends empty. Earlier is reported once through onPenDocumentReplaced
        // and taken out of storage. The FAILED document and the one with id 8 stay.
        storage.mergeWithExistingPenDocument(latest);

        assertEquals(3, latest.getSubmitCount());
        assertEquals(photo, latest.getAttachments().get(0));
        assertTrue(completed.getAttachments().isEmpty());
        assertEquals(1, replaced.size());
        assertSame(completed, replaced.get(0));
        assertFalse(storage.contains(completed));
        assertTrue(storage.contains(failed)); // may still be sent again
        assertTrue(storage.contains(other));
    }

    @Test
    public void removeDeletesFilesRowAndCachedPagesAndSaveWaitsForCompleteStrokes() throws Exception {
        PenDocumentStorage storage = PenDocumentStorage.getInstance();
        PenDocument document = Host.storeDocument("Form", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        document.setFormidableId(5);
        File photo = Attachment.createFile(".jpg");
        document.addAttachment(Attachment.create(photo, "Photo"));
        // The page directory path is fileDir with the formidable id 5 appended; remove must delete
        // the page file created in it.
        File pages = new File(PenDocumentStorage.fileDir + 5);
        pages.mkdirs();
        File page = new File(pages, "page1.png");
        page.createNewFile();

        // remove must take the document out of storage and delete its strokes file, its attachment
        // file, the cached page and its database row.
        storage.remove(document);

        assertFalse(storage.contains(document));
        assertFalse(strokes(document).getFileObject().exists());
        assertFalse(photo.exists());
        assertFalse(page.exists());
        assertTrue(PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().isEmpty());

        // A fresh MiladorStrokesCollection is not yet complete, so save is expected to write
        // nothing: the id stays -1 and the table stays empty.
        PenDocument receiving = new PenDocument(new MiladorStrokesCollection());
        storage.add(receiving);
        storage.save(receiving);
        assertEquals(-1, receiving.getId());
        assertTrue(PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().isEmpty());
    }
}
