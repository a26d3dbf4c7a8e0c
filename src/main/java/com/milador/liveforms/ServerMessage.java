/*
 * Holds a text message to be displayed together with its MIME type, normally PLAIN or HTML. It
 * also has a numeric id that stays at -1 until setId assigns one. The one-argument constructor
 * defaults the type to PLAIN, and toString returns only the message text.
 */
package com.milador.liveforms;

public class ServerMessage {
    
    public static final String PLAIN = "text/plain";
    public static final String HTML = "text/html";
    
    /**
     * -1 marks an id that setId has not yet assigned.
     */
    private long id = -1;
    private String message;
    private String mimeType;
    
    /**
     * 
     * @param message The message to be displayed.
     * @param mimeType See HTML and PLAIN for known possible types.
     */
    public ServerMessage(String message, String mimeType) {
        this.message = message;
        this.mimeType = mimeType;
    }
    
    public ServerMessage(String message) {
        this(message, PLAIN);
    }
    
    public String getMessage() {
        return message;
    }
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getMimeType() {
        return mimeType;
    }
    
    @Override
    public String toString() {
        return getMessage();
    }

}
