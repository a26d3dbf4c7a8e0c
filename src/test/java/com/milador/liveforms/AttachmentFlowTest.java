/*
 * Robolectric tests of attaching a picture or barcode to a stored document. Each test starts
 * AttachmentActivity for the document with a capture type, plays the other app's result back into
 * it, drives the ImagePreviewActivity it opens, and checks the attachment kept on the document and
 * in the database. setUp gives every test one completed document and a running main screen. The
 * helpers write real PNG files so that scaling and copying run on genuine image data.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Adding a picture or a barcode to a document: AttachmentActivity, the other app, ImagePreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentFlowTest {
    private PenDocument document;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        document = Host.storeDocument("Order form", new byte[] { 1 }, PenDocument.Status.COMPLETED);
        Host.startMain(null);
    }

    /**
     * Runs AttachmentActivity through its full start-up with the document id and capture type as
     * extras; the capture request is already queued when this returns, which is why tests can peek
     * at it straight away.
     */
    private Activity attach(String captureType) {
        Intent intent = new Intent(Host.app(), AttachmentActivity.class)
                .putExtra("documentId", document.getId()).putExtra("captureType", captureType);
        return Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
    }

    /** The other app's answer to the request, then the preview with this name typed in (null: left as it is). */
    private static String answer(Activity attachment, Intent result, String name) {
        // Taking the request off the queue, instead of peeking, makes the next call return the
        // preview request.
        ShadowActivity.IntentForResult request = shadowOf(attachment).getNextStartedActivityForResult();
        // The camera test passes null data, because its picture was written to the EXTRA_OUTPUT
        // uri beforehand.
        shadowOf(attachment).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent previewIntent = shadowOf(attachment).getNextStartedActivityForResult().intent;
        assertEquals(ImagePreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class, previewIntent).setup().get();
        EditText nameField = preview.findViewById(R.id.imageViewTextView);
        // Read before any edit, so the return value is the name the preview proposed by default.
        String proposed = nameField.getText().toString();
        if (name != null) {
            nameField.setText(name);
        }
        // Confirming must finish the preview; its result code and intent are then fed back to
        // AttachmentActivity, which must then finish as well.
        preview.findViewById(R.id.imageViewButton).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(attachment).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(attachment.isFinishing());
        return proposed;
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        writePicture(new FileOutputStream(file), width, height);
    }

    private static void writePicture(OutputStream file, int width, int height) throws Exception {
        // try-with-resources closes the stream, so the file is complete before the code under test
        // reads it.
        try (OutputStream out = file) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cameraPictureIsResizedNamedAndStored() throws Exception {
        // Sets the image_quality preference to 640, well below the 1600 by 1200 picture written
        // next, so that a resized copy is expected.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("image_quality", "640").commit();
        Activity attachment = attach("NEW_IMAGE");
        Intent camera = shadowOf(attachment).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(Host.app().getContentResolver().openOutputStream(output), 1600, 1200);

        // An empty name is typed; the preview proposed "Image 1", yet the stored name becomes
        // "unnamed".
        assertEquals("Image 1", answer(attachment, null, ""));

        Attachment picture = document.getAttachments().get(0);
        assertEquals("unnamed", picture.getName());
        assertEquals(Attachment.Type.IMAGE, picture.getType());
        assertTrue(picture.getFile().endsWith(".jpg")); // resized copy
        assertNotEquals(output.getPath(), picture.getFile());
        // Reading back from the database shows the attachment's file path was persisted, not only
        // held in memory.
        PenDocument stored = PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().get(0);
        assertEquals(picture.getFile(), stored.getAttachments().get(0).getFile());
    }

    @Test
    public void galleryPictureAndBarcodeGetTheirDefaultNames() throws Exception {
        File existing = Attachment.createFile(".png");
        writePicture(existing, 400, 300);
        Activity gallery = attach("EXISTING_IMAGE");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(gallery).peekNextStartedActivityForResult().intent.getAction());
        // The gallery answer carries the file's uri as data; the typed name "Shelf" replaces the
        // proposed "Image 1".
        assertEquals("Image 1", answer(gallery, new Intent().setData(Uri.fromFile(existing)), "Shelf"));

        Activity scanner = attach("BARCODE");
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(scanner).peekNextStartedActivityForResult().intent.getAction());
        // Mimics the scanner's answer with the scanned text and its format as extras; the preview
        // proposes the text itself as the name, and null keeps it.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        assertEquals("4006381333931", answer(scanner, scan, null));

        Attachment shelf = document.getAttachments().get(0);
        assertEquals("Shelf", shelf.getName());
        assertTrue(new File(shelf.getFile()).length() > 0);
        assertNotEquals(existing.getPath(), shelf.getFile()); // a copy the app keeps
        Attachment barcode = document.getAttachments().get(1);
        assertEquals(Attachment.Type.BARCODE, barcode.getType());
        assertEquals("text/plain", barcode.getMimeType());
        // The stored content wraps the text in a barcode element carrying the format attribute,
        // followed by a newline.
        assertEquals("<barcode format=\"EAN_13\">4006381333931</barcode>\n", barcode.getBarcodeContent());
    }

    @Test
    public void aBarcodeWithoutAScannerAppEndsWithAToast() throws Exception {
        shadowOf(Host.app()).checkActivities(true); // an intent no app takes fails, as on a device
        Activity attachment = attach("BARCODE");
        // When no activity can take the scan intent, AttachmentActivity finishes already during
        // start-up and reports it in a toast.
        assertTrue(attachment.isFinishing());
        assertEquals("No app found to capture the attachment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allOffersTheCameraAndTheGalleryWithoutAScanner() throws Exception {
        Activity attachment = attach("ALL");

        // For ALL the request is a chooser; only its main target, the camera capture intent, is
        // checked here.
        Intent chooser = shadowOf(attachment).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, target.getAction());
    }

    @Test
    public void mimeTypeAndSampleSizeRules() throws Exception {
        File jpeg = Attachment.createFile(".jpg");
        File unknown = Attachment.createFile(".qqq");
        // The mime type follows the file extension, and an extension with no known type falls back
        // to application/octet-stream.
        assertEquals("image/jpeg", Attachment.create(jpeg, "a").getMimeType());
        assertEquals("application/octet-stream", Attachment.create(unknown, "b").getMimeType());

        File picture = Attachment.createFile(".png");
        writePicture(picture, 4000, 3000);
        assertEquals(500, Attachment.scaleImage(200, picture.getPath()).getWidth()); // sampled by 8
        writePicture(picture, 150, 100);
        assertEquals(150, Attachment.scaleImage(200, picture.getPath()).getWidth()); // small: whole
    }
}
