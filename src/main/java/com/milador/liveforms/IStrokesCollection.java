package com.milador.liveforms;

public interface IStrokesCollection {
    public enum Status {
        RECEIVING,      // Strokes are queued and being received from pen (stroke data is not complete)
        COMPLETE        // The strokes have been received and the stroke data is complete
    }

    public enum StrokeFormat {
        PGC, STF2, ENCRYPTED_STF2, ENCRYPTED_PGC
    }

    long getId();

    void setId(long id);

    String getFile();

    String getName();

    String getMimeType();

    byte[] getBytes() throws Exception;

    Status getStatus();

    int getProgress();

    StrokeFormat getStrokeFormat();

    boolean delete();
}
