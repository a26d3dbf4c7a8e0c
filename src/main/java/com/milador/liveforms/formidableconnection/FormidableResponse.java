/*
 * Turns a server reply about a submitted document into a server document id, a message, a name and
 * a page list. The JSONObject constructor replaces any failure with a localized generic error
 * message. The stream constructor reads the text first and lets IOException propagate. The string
 * constructor parses JSON only when the type is exactly "application/json" and otherwise keeps the
 * text as a plain message. Only the first entry of the "responses" array is read.
 */
package com.milador.liveforms.formidableconnection;

import android.util.Log;

import com.milador.liveforms.App;
import com.milador.liveforms.R;
import com.milador.liveforms.ServerMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormidableResponse {
    private static final String TAG = "FormidableResponse";
    /**
     * Stays -1 when parsing never reaches document_id; a partial parse can set it and still fail
     * later, for example when "message" is missing.
     */
    private int documentId = -1;
    private ServerMessage message;
    private String documentName;
    /**
     * Pages are appended in server order; getDocumentPages returns this same list, not a copy.
     */
    private ArrayList<String> documentPages = new ArrayList<String>();

    private static final String JSON = "application/json";

    public FormidableResponse(JSONObject response) {
        try {
            parseJSONResponse(response);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed creating response", e);
            message = new ServerMessage(App.getContext().getResources().getString(R.string.error_sending_document), "text/plain");
        }
    }

    public FormidableResponse(InputStream is, String type) throws IOException {
        // Each line read gets a trailing "\n" before the text is parsed or kept as the message.
        this(inputStreamToStringBuilder(is).toString(), type);
    }

    public FormidableResponse(String data, String type){
        try {
            if (JSON.equals(type)) {
                parseJSONString(data);
            }
            else {
                // Strip the exception prefix and keep the actual error text
                message = new ServerMessage(data.replace("UnknownHostException exception: ", ""), "text/plain");
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Failed parsing JSON response", e);
            // On a JSON error, the raw reply text is kept as a plain-text message.
            message = new ServerMessage(data, "text/plain");
        }
    }

    private static StringBuilder inputStreamToStringBuilder(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }

        return sb;
    }

    private void parseStream(InputStream is) throws JSONException, IOException {
        String responseString = inputStreamToStringBuilder(is).toString();
        parseJSONString(responseString);
    }

    private void parseJSONString(String responseString) throws JSONException {
        Log.d(TAG, String.format("Server response: %s", responseString));
        JSONObject jObject  = new JSONObject(responseString);
        parseJSONResponse(jObject);
    }

    private void parseJSONResponse(JSONObject jObject) throws JSONException {
        JSONArray jsonResponses = jObject.getJSONArray("responses");
        // An empty "responses" array makes getJSONObject throw JSONException, handled by whichever
        // constructor called in.
        JSONObject firstResponse = jsonResponses.getJSONObject(0);

        this.documentId = firstResponse.getInt("document_id");

        String message = firstResponse.getString("message");
        String messageMime = firstResponse.getString("message_mime");

        this.message = new ServerMessage(message, messageMime);
        this.documentName = firstResponse.getString("name");
        JSONArray pages = firstResponse.getJSONArray("document_pages");
        // Each page is read with getString, so every element of the array must be present and
        // readable as a string.
        for (int i = 0; i < pages.length(); i++) {
            documentPages.add(pages.getString(i));
        }
    }

    public ServerMessage getMessage() {
        return message;
    }

    public String getDocumentName() {
        return documentName;
    }

    public int getDocumentId() {
        return documentId;
    }

    public ArrayList<String> getDocumentPages() {
        return documentPages;
    }
}
