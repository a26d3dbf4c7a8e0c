/*
 * Singleton gateway to the server's HTTP API; init must run before getInstance returns anything
 * but null. One static AsyncHttpClient carries the timeout, user agent and basic auth credentials
 * read from default shared preferences, and credentials are reapplied when those preferences
 * change. Each request method builds its URL from the server preference and adds device time and
 * Accept headers, plus location for document requests. It then sends asynchronously, with results
 * going to the caller's handler. testConnection works without the singleton, using a separate
 * client and explicit credentials.
 */
package com.milador.liveforms.formidableconnection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.milador.liveforms.App;
import com.milador.liveforms.Attachment;
import com.milador.liveforms.IStrokesCollection;
import com.milador.liveforms.PenDocument;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.utils.DateUtils;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.FileEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormidableConnection implements OnSharedPreferenceChangeListener {
    /**
     * 60000 ms times 60 is 3,600,000 ms.
     */
    private static final int RESPONSE_TIMEOUT = 60000 * 60; // Response timeout 1h
    private static final String XMS_DEVICE_TIME = "X-XMS-DeviceTime";
    private static final String XMS_LOCATION_AT_PEN_SUBMIT = "X-XMS-LocationAtPenSubmit";
    private static final String TAG = "FormidableConnection";

    private static FormidableConnection instance;

    /**
     * Static and plain HTTP/HTTPS ports 80 and 443; settings applied in the constructor persist on
     * this shared client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private SharedPreferences preferences;

    /**
     * Order matters: preferences must be loaded before getUsername and getPassword can supply the
     * credentials. The version falls back to "unknown" if package info cannot be read.
     */
    private FormidableConnection() {
        client.setResponseTimeout(RESPONSE_TIMEOUT);
        Context context = App.getContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        client.setBasicAuth(getUsername(), getPassword());

        String version = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        }
        catch (Exception ex) {
            Log.e(TAG, "Unable to read application version", ex);
        }
        client.setUserAgent(String.format("Milador Live Forms/%s (Android %s; %s %s)", version, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL));
    }

    /**
     * Repeat calls keep the first instance; getInstance returns null until this has run.
     */
    static public void init() {
        if (instance == null) {
            instance = new FormidableConnection();
        }
    }

    public static FormidableConnection getInstance() {
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only credential keys reset auth; a changed server needs no client change because URLs
        // read it per request.
        if (key.equals("username") || key.equals("password")) {
            client.setBasicAuth(getUsername(), getPassword());
        }
    }

    public String getServer() {
        return preferences.getString("server", "");
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    /**
     * All three must be non-empty; whitespace counts as present, so a server of " " passes.
     */
    public boolean hasSufficientDetails() {
        return !preferences.getString("server", "").equals("") &&
                !preferences.getString("username", "").equals("") &&
                !preferences.getString("password", "").equals("");
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when it exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getApiBaseURL() {
        return getApiBaseURL(getServer());
    }

    private static String getApiBaseURL(String hostname) {
        // Always HTTPS with the hostname inserted as given; the result ends in a slash so callers
        // append paths directly, such as "ping" or "documents".
        return String.format("https://%s/formidable/appserver/api/v1/", hostname);
    }

    public static void testConnection(String hostname, String username, String password, AsyncHttpResponseHandler responseHandler) {
        // A fresh client keeps the credentials under test off the shared client.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setBasicAuth(username, password);
        client.get(String.format("%sping", getApiBaseURL(hostname)), responseHandler);
    }

    private Header[] getDefaultHeaders(PenDocument penDocument) {
        return addDefaultHeaders(penDocument, new ArrayList<Header>());
    }

    private Header[] addDefaultHeaders(PenDocument penDocument, List<Header> headers) {
        Location loc = penDocument.getLocation();

        if (loc != null) {
            // Space-separated latitude, longitude, fix time in whole seconds and accuracy with six
            // decimals; a fix time of 1500 ms becomes 1. Omitted when there is no location.
            headers.add(new BasicHeader(XMS_LOCATION_AT_PEN_SUBMIT, String.format("%s %s %s %f", loc.getLatitude(), loc.getLongitude(), loc.getTime() / 1000, loc.getAccuracy())));
        }

        return addDefaultHeaders(headers);
    }

    private Header[] addDefaultHeaders(List<Header> headers) {
        addDeviceTimeHeader(headers);
        addAcceptHeader(headers);

        // Header order is caller's own headers, then location, device time and Accept.
        return headers.toArray(new Header[0]);
    }

    public void sendDocumentStrokes(PenDocument penDocument, AsyncHttpResponseHandler handler) {
        String url = String.format("%sdocuments", getApiBaseURL());

        IStrokesCollection strokesCollection = penDocument.getStrokesCollection();

        AbstractHttpEntity reqEntity;
        try {
            reqEntity = new ByteArrayEntity(strokesCollection.getBytes());
            reqEntity.setContentType(strokesCollection.getMimeType());
        }
        catch (Exception e) {
            // On failure the document is marked FAILED and the handler is never called.
            Log.e(TAG, "sendDocumentStrokes failed", e);
            penDocument.setStatus(PenDocument.Status.FAILED);
            return;
        }

        // A null content type argument is passed here; the type is set on the entity instead.
        client.post(App.getContext(), url, getDefaultHeaders(penDocument), reqEntity, null, handler);
    }

    private static void addDeviceTimeHeader(List<Header> headers) {
        // Seconds since the epoch, truncated by the division and then cast to int.
        headers.add(new BasicHeader(XMS_DEVICE_TIME, Integer.toString((int)(new Date().getTime() / 1000))));
    }

    private static void addAcceptHeader(List<Header> headers) {
        headers.add(new BasicHeader("Accept", "application/json, text/html, text/plain"));
    }

    public void sendDocumentAttachment(PenDocument penDocument, Attachment attachment, AsyncHttpResponseHandler handler) throws UnsupportedEncodingException {
        File file = new File(attachment.getFile());

        // The attachment name is URL-encoded as UTF-8, so a space becomes "+".
        String url = String.format("%sdocuments/%d/attachments/%s", getApiBaseURL(), penDocument.getFormidableId(), URLEncoder.encode(attachment.getName(), "UTF-8"));

        FileEntity reqEntity = new FileEntity(file, attachment.getMimeType());
        // Chunked transfer sends the file without a Content-Length header.
        reqEntity.setChunked(true);

        client.post(App.getContext(), url, getDefaultHeaders(penDocument), reqEntity, null, handler);
    }

    /**
     * localTimeStamp is epoch milliseconds; the returned handle lets the caller cancel the
     * download. No location header is added because there is no document.
     */
    public RequestHandle downloadDocumentFile(String filename, int serverDocumentId, long localTimeStamp, FileAsyncHttpResponseHandler handler) {
        String url = String.format("%sdocuments/%d/%s", getApiBaseURL(), serverDocumentId, filename);

        List<Header> headers = new ArrayList<>();
        // Set If-Modified-Since header to make it possible for the server to
        // return 304 Not Modified if the file has not been modified
        String localDateString = DateUtils.formatDate(new Date(localTimeStamp));
        // DateUtils.formatDate writes the HTTP date format, so the server can compare against the
        // file's modification time.
        headers.add(new BasicHeader("If-Modified-Since", localDateString));

        return client.get(App.getContext(), url, addDefaultHeaders(headers), null, handler);
    }

    public void sendForm(PenDocument penDocument, JSONObject getJson, AsyncHttpResponseHandler handler) throws UnsupportedEncodingException {
        String url = String.format("%sdocuments/%d/", getApiBaseURL(), penDocument.getFormidableId());

        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));

        // The content type comes from the explicit header above, since this entity is built
        // without one; the body is encoded as UTF-8.
        HttpEntity entity = new StringEntity(getJson.toString(), "UTF-8");

        client.post(App.getContext(), url, addDefaultHeaders(penDocument, headers), entity, null, handler);
    }

    public RequestHandle requestPageInfo(Collection<String> pagesToRequest, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
        String url = String.format("%spageinfo/", getApiBaseURL());

        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));

        // Each requested page name becomes one string element of a JSON array.
        JSONArray jsonArray = new JSONArray(pagesToRequest);
        HttpEntity entity = new StringEntity(jsonArray.toString());

        return client.post(App.getContext(), url, addDefaultHeaders(headers), entity, null, handler);
    }
}
