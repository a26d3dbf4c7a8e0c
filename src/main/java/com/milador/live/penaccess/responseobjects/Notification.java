package com.milador.live.penaccess.responseobjects;

/**
 * What the pen tells unasked: whether it holds strokes to fetch, and its memory threshold.
 */
public class Notification extends ResponseObject {
    private boolean getData;
    private int memThresh;

    public boolean shouldGetData() {
        return getData;
    }

    public int getMemThresh() {
        return memThresh;
    }
}
