/*
 * Represents a file attached to a pen document: its path, name, MIME type, optional thumbnail,
 * kind (image or barcode text) and sending status. create infers the MIME type from the image
 * header, then from the file extension. setStatus records a new status and notifies every
 * registered listener. A FAILED or RETRY attachment becomes sendable again only after its retry
 * time passes. Thumbnails and resized copies are decoded with power-of-two sampling and saved as
 * JPEG files in a folder on external storage.
 */
package com.milador.liveforms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Attachment {

    public enum Type {
        IMAGE,
        BARCODE,
    }

    private static final String TAG = "Attachment";
    /**
     * -1 until setId assigns a real id.
     */
    private long id = -1;
    private String name;
    private String file;
    private String mimeType;
    private String thumbnailPath;
    private Attachment.Status status = Status.NEW;
    /**
     * Starts at the largest possible date, so a FAILED or RETRY attachment is not sendable until
     * setRetryIn or setRetryTime moves it back.
     */
    private Date retryTime = new Date(Long.MAX_VALUE);
    private Type type = Type.IMAGE;

    private ArrayList<PenDocumentAttachmentListener> listeners =
            new ArrayList<PenDocumentAttachmentListener>();
    private PenDocument penDocument;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetryTime(Date retryTime) {
        this.retryTime = retryTime;
    }

    public Date getRetryTime() {
        return retryTime;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setThumbNail(String thumbNail) {
        this.thumbnailPath = thumbNail;
    }

    public String getThumbNail() {
        return thumbnailPath;
    }

    public Attachment.Type getType() {
        return type;
    }

    public void setType(Attachment.Type type) {
        this.type = type;
    }

    public enum Status {
        NEW,
        SENDING,
        SENT,
        NOT_FOUND,
        RETRY,
        FAILED,
    }

    public Attachment() {

    }

    private Attachment(String file, String name, String mimeType) {
        this.file = file;
        this.name = name;
        this.mimeType = mimeType;
    }

    private Attachment(String file, String name) {
        // Works out the MIME type from the file itself before storing it.
        this(file, name, Attachment.readMimeType(file));
    }

    public static Attachment create(File file, String name) {
        return new Attachment(file.toString(), name);
    }

    public static Attachment createBarcodeAttachment(File file, String name) {
        // Barcode attachments are plain text files, so the MIME type is fixed instead of probed.
        Attachment attachment = new Attachment(file.toString(), name, "text/plain");
        attachment.setType(Type.BARCODE);
        return attachment;
    }

    public void addStatusChangeListener(PenDocumentAttachmentListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs only from setStatus; other setters change fields without telling listeners.
     */
    private void notifyStatusChangeListeners() {
        for(PenDocumentAttachmentListener listener : listeners) {
            listener.onStatusChanged(this);
        }
    }

    /**
     * A file that cannot be deleted is only logged; each of the two paths is tried on its own.
     */
    public void deleteFiles() {
        if (file != null) {
            File f = new File(file);
            boolean res = f.delete();
            if(!res) {
                Log.w(TAG, "Unable to delete attachment");
            }
        }
        if (thumbnailPath != null) {
            File t = new File(thumbnailPath);
            boolean res = t.delete();
            if(!res) {
                Log.w(TAG, "Unable to delete attachment thumbnail");
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFile() {
        return file;
    }

    public int getFileSize(){
        File theFile = new File(file);
        // Size in whole kilobytes, rounded down by integer division: 2047 bytes gives 1. Values
        // too large for an int make parseInt throw.
        return Integer.parseInt(String.valueOf(theFile.length() / 1024));
    }

    /**
     * Returns marker strings instead of throwing when the attachment is an image or has no file.
     */
    public String getBarcodeContent() {
        if(type == Type.IMAGE) {
            return "Wrong type";
        }
        if(file == null) {
            return "Missing file";
        }

        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            // Each line, the last one included, is followed by '\n'. If reading fails partway, the
            // text read so far is returned.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
        }
        return text.toString();
    }

    public String getFileTimestamp(){
        File theFile = new File(file);
        Date lastModDate = new Date(theFile.lastModified());
        return lastModDate.toString();
    }

    /**
     * NEW is always sendable. FAILED and RETRY are sendable only once the current time is later
     * than retryTime. SENDING, SENT and NOT_FOUND never are.
     */
    public boolean isSendable() {
        return status == Status.NEW ||
                ((status == Status.FAILED || status == Status.RETRY) &&
                        retryTime.getTime() < new Date().getTime());
    }

    private static String readMimeType(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header, so no pixels are loaded just to learn the type.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        String mimeType = null;

        if(options.outMimeType != null) {
            mimeType = options.outMimeType;
        } else {
            // The extension is the text after the last dot. A path with no dot gives index 0, so
            // the whole path is looked up as an extension.
            String extension = file.substring(file.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null)
                mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    public void setRetryIn(int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, seconds);
        this.retryTime = cal.getTime();
    }

    /**
     * The first call decodes the file at about 200 pixels, saves it as a JPEG at quality 75 and
     * remembers that path. Later calls decode the saved thumbnail. Setting the thumbnail path does
     * not notify listeners.
     */
    public Bitmap getThumbnailBitmap() throws IOException {
        Bitmap bMap;
        if (thumbnailPath == null) {
            bMap = scaleImage(200, file);
            if (bMap == null) {
                Log.e(TAG, String.format("Could not scale attachment '%s'", file));
                throw new IOException("Could not downscale attachment");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bMap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

            File outfile = Attachment.createFile(".jpg");
            OutputStream os = new FileOutputStream(outfile);
            baos.writeTo(os);
            os.close();
            baos.close();
            thumbnailPath = outfile.getPath();
        }
        else {
            bMap = BitmapFactory.decodeFile(thumbnailPath);
        }
        return bMap;
    }

    public void setStatus(Attachment.Status status) {
        this.status = status;
        notifyStatusChangeListeners();
    }

    public Attachment.Status getStatus() {
        return status;
    }

    public static File createFile(String suffix) throws IOException {
        // Files go in an MiladorLiveForms folder on external storage, which is created if missing.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() +
                File.separator +
                "MiladorLiveForms");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        // createTempFile picks a unique name that begins with liveforms and ends with suffix.
        return File.createTempFile("liveforms", suffix, mediaStorageDir);
    }

    /**
     * Replaces the attachment's file with a JPEG copy at quality 90, decoded with the same
     * sampling as scaleImage. The old file is only marked for deletion when the process exits.
     */
    public void resize(int width) throws IOException {
        Bitmap bitmap = Attachment.scaleImage(width, file);
        File outfile = Attachment.createFile(".jpg");

        FileOutputStream os = new FileOutputStream(outfile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();

        File origFile = new File(file);
        origFile.deleteOnExit();
        file = outfile.getPath();
    }

    /**
     * The first pass reads only the image bounds, so the sample size can be chosen before any
     * pixels are decoded. width bounds both dimensions, so the result fits roughly in a
     * width-by-width square.
     */
    public static Bitmap scaleImage(int width, String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        options.inSampleSize = Attachment.calculateInSampleSize(options, width, width);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }


    /**
     * Example: a 1600x1200 image with 200x200 requested has halves 800 and 600; 800/1 and 600/1
     * exceed 200, giving 2; 400 and 300 exceed 200, giving 4; 200 is not above 200, so 4 is
     * returned and the decoded image is 400x300. Images that already fit keep a sample size of 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
