/*
 * Reads an attachment upload reply from a stream into a status and a path. When the type is
 * exactly "application/json", the body is parsed as an object with status and path fields.
 * Otherwise the whole body text becomes the status. Read and JSON errors are logged and their
 * message is stored as the status instead of being thrown.
 */
package com.milador.liveforms.formidableconnection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FormidableAttachmentResponse {
    private static final String TAG = "PenPusher";
    private static final String JSON = "application/json";

    public static final String STATUS_SUCCESS = "success";

    private String status;
    /**
     * Stays as this default whenever the reply is not JSON or parsing fails before path is read.
     */
    private String path = "text/plain";

    public FormidableAttachmentResponse(InputStream is, String type){
        try {
            if (JSON.equals(type)) {
                parseJSONResponse(is);
            }
            else {
                StringBuilder sb = inputStreamToStringBuilder(is);
                status = sb.toString();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException reading response", e);
            status = e.getLocalizedMessage();
        }
        catch (JSONException e) {
            Log.e(TAG, "Failed parsing JSON response", e);
            status = e.getLocalizedMessage();
        }
    }

    private StringBuilder inputStreamToStringBuilder(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Each line gets a "\n", so a plain-text body "success" yields status "success\n".
            sb.append(line + "\n");
        }

        return sb;
    }

    private void parseJSONResponse(InputStream is) throws JSONException, IOException {
        String responseString = inputStreamToStringBuilder(is).toString();
        Log.d(TAG, String.format("Server response: %s", responseString));

        JSONObject jObject  = new JSONObject(responseString);

        // A missing key makes get throw JSONException, which the constructor catches. A non-string
        // value fails the cast with ClassCastException instead, which is not caught there.
        this.status = (String)jObject.get("status");
        this.path = (String) jObject.get("path");
    }

    public String getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }
}
