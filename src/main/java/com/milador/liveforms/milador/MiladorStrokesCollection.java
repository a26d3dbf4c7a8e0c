/*
 * Keeps one batch of pen strokes as a file in the app's private storage, along with a generated
 * UUID, a name, a stroke format, a status and a progress value. The no-argument constructor starts
 * in RECEIVING status, and setData fills in the rest: a named batch is stored as PGC, while an
 * unnamed one is stored as STF2 or as encrypted STF2. setData writes the pen stream to a file
 * named after the UUID and then marks the batch COMPLETE. getMimeType depends on the format, and
 * getBytes, getFileObject and delete depend on the file name set by setData, setFile or the debug
 * constructor.
 */
package com.milador.liveforms.milador;

import android.content.Context;

import com.milador.live.penaccess.client.IPenData;
import com.milador.liveforms.App;
import com.milador.liveforms.DEBUG_SETTINGS;
import com.milador.liveforms.IStrokesCollection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.UUID;

public class MiladorStrokesCollection implements IStrokesCollection {

    private static final String TAG = "MiladorStrokesCollection";

    private static final long serialVersionUID = 6288105660885752104L;

    public static final String MIMETYPE_PGC = "application/vnd.milador.pgc";

    public static final String MIMETYPE_STF2 = "application/vnd.milador.stf2";

    public static final String MIMETYPE_ENCRYPTED_STF2 = "application/vnd.milador.encrypted-stf2";

    private long id = -1;

    private String uuid;

    private String name;

    private StrokeFormat strokeFormat;

    private String file;

    private Status status;

    private int progress;

    public MiladorStrokesCollection() {
        // The UUID later becomes the stored file's base name in setData, so each collection gets
        // its own file.
        uuid = UUID.randomUUID().toString();
        status = Status.RECEIVING;
        progress = 0;
    }

    public MiladorStrokesCollection(String strokesFileDumpName) {
        // Stops unless debug mode is on, then wraps an existing dump file as PGC; status stays
        // null and progress stays 0 because neither is set here.
        if (!DEBUG_SETTINGS.DEBUG_MODE)
            throw new RuntimeException("This constructor is only for debugging.");
        uuid = UUID.randomUUID().toString();
        name = "DebugFile_" + (new Date()).toString();
        file = strokesFileDumpName;
        strokeFormat = StrokeFormat.PGC;
    }

    public void setStrokeFormat(StrokeFormat strokeFormat) {
        this.strokeFormat = strokeFormat;
    }

    public void setData(IPenData miladorPenData) throws IOException {
        name = miladorPenData.getName();

        String extension;
        // A null name selects STF2, using the encrypted variant when the pen reports encryption
        // on; any non-null name selects PGC.
        if (miladorPenData.getName() == null) {

            if (miladorPenData.getEncryptionOn()) {
                strokeFormat = StrokeFormat.ENCRYPTED_STF2;
            } else {
                strokeFormat = StrokeFormat.STF2;
            }
            extension = "stf2";

        } else {
            strokeFormat = StrokeFormat.PGC;
            extension = "pgc";
        }

        // For example, UUID u with an unnamed pen gives "u.stf2" in the app's private files
        // directory, which is the same directory getFileObject resolves.
        file = uuid + "." + extension;

        FileOutputStream fileOutputStream = App.getContext().openFileOutput(file, Context.MODE_PRIVATE);

        InputStream data = miladorPenData.getData();

        // copyStream reads the pen data to its end, which is why the stream has to be rewound
        // before it is copied a second time below.
        copyStream(data, fileOutputStream);

        if (DEBUG_SETTINGS.SAVE_STROKESFILE) {
            FileOutputStream debugOutput =
                    App.getContext().openFileOutput(DEBUG_SETTINGS.strokesFileDumpName,
                            Context.MODE_PRIVATE);
            // reset rewinds the pen data so the debug dump receives the same bytes that went into
            // the main file.
            data.reset();
            copyStream(data, debugOutput);
            debugOutput.close();
        }

        fileOutputStream.close();
        data.close();

        // COMPLETE is set only after every copy has finished; an IOException thrown earlier leaves
        // the status as it was.
        status = Status.COMPLETE;

    }

    public String getMimeType() {
        // Maps each stroke format to its MIME type; a null format, as on a new collection before
        // setData or setStrokeFormat, falls through to the RuntimeException.
        if (strokeFormat == StrokeFormat.PGC)
            return MIMETYPE_PGC;
        else if (strokeFormat == StrokeFormat.STF2)
            return MIMETYPE_STF2;
        else if (strokeFormat == StrokeFormat.ENCRYPTED_STF2)
            return MIMETYPE_ENCRYPTED_STF2;

        throw new RuntimeException("Unknown stroke format: " + strokeFormat);
    }

    /**
     * Reads the whole stored file into memory, sizing the array from the file length cast to int.
     */
    public byte[] getBytes() throws IOException {
        RandomAccessFile f = new RandomAccessFile(getFileObject(), "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();
        return b;
    }

    public boolean delete() {
        return getFileObject().delete();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String newName) {
        name = newName;
    }

    public String getName() {
        return name;
    }

    public StrokeFormat getStrokeFormat() {
        return strokeFormat;
    }

    @Override
    public String toString() {
        return getName();
    }

    public java.io.File getFileObject() {
        // Joins the app's files directory with the stored file name, matching where openFileOutput
        // wrote it in setData.
        return new File(App.getContext().getFilesDir() + File.separator + file);
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Copies until the end of the source. Closes destinationOutput through the buffered wrapper.
     */
    private static void copyStream(InputStream sourceInput,
            OutputStream destinationOutput) throws IOException {

        // Copies in 8192-byte chunks and writes only count bytes of each chunk, since the last
        // read may fill the buffer only partly.
        byte[] buffer = new byte[8192];
        int count;

        BufferedOutputStream bufOutput = new BufferedOutputStream(destinationOutput);
        while ((count = sourceInput.read(buffer)) != -1) {
            bufOutput.write(buffer, 0, count);
        }
        bufOutput.flush();
        bufOutput.close();
    }

}
