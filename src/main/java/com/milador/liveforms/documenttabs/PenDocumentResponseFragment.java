/*
 * Shows a pen document's stored server response as HTML in a WebView and turns the page's form
 * submissions into sendForm calls. The WebViewClient catches each request except favicons. It
 * converts the URL's query parameters into a JSON object, posts the send to the UI thread and
 * gives the WebView an empty response at once. On pause, injected JavaScript reads the form fields
 * and passes them through the HTMLOUT bridge to be saved on the document; each finished page load
 * writes them back. A successful send replaces the stored message and clears the saved fields.
 */
package com.milador.liveforms.documenttabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.milador.liveforms.PenDocument;
import com.milador.liveforms.PenDocumentStorage;
import com.milador.liveforms.R;
import com.milador.liveforms.ServerMessage;
import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PenDocumentResponseFragment extends BaseDocumentViewFragment implements PenDocument.PenDocumentListener {

    final private String TAG = "PenDocumentResponseFragment";
    /**
     * Defines addTagValues and jsfunc but calls neither; callers must append a call to jsfunc().
     * jsfunc gathers input, textarea and select elements, skipping submit, reset, button and
     * hidden types. For each one it records name, type, tag and value, plus checked for checkboxes
     * and selectedIndex for selects, and returns the list as a JSON array string.
     */
    final private String domToJson = "var addTagValues = function(tags, objArray) { " +
            "for (var i=0; i < tags.length; i++) " +
            "{     var tag = tags[i];     " +
            "if(tag.type == 'submit' || tag.type == 'reset' || tag.type == 'button' || tag.type == 'hidden')" +
            "         continue;     " +
            "var obj = {name: tag.name, type: tag.type, tag: tag.tagName, value: tag.value};     " +
            "if(tag.type == 'checkbox')        " +
            "obj.checked = tag.checked;     " +
            "if(tag.tagName == 'SELECT')        " +
            "obj.selectedIndex = tag.selectedIndex;     " +
            "objArray.push(obj); }" +
            "};" +
            "var jsfunc = function() { " +
            "var objArray = new Array(); " +
            "var inputTags = document.getElementsByTagName('input'); " +
            "addTagValues(inputTags, objArray); " +
            "var textAreaTags = document.getElementsByTagName('textarea'); " +
            "addTagValues(textAreaTags, objArray);" +
            "var selectTags = document.getElementsByTagName('select'); " +
            "addTagValues(selectTags, objArray);" +
            "return JSON.stringify(objArray); " +
            "};";
    /**
     * Both dialogs are cached so the build methods can hand back the same instance instead of
     * stacking new ones.
     */
    private AlertDialog errorAlertDialog;
    private AlertDialog noConnAlertDialog;
    private WebView webView;
    private Bundle webViewBundle;

    /**
     * The document id is passed as the "documentId" argument so it survives fragment recreation.
     */
    public static PenDocumentResponseFragment newInstance(long documentId) {
        PenDocumentResponseFragment penDocumentFragment = new PenDocumentResponseFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("documentId", documentId);
        penDocumentFragment.setArguments(arguments);
        return penDocumentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webViewBundle = new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_pendocument_response, container, false);
        webView = (WebView) view.findViewById(R.id.webView);
        setupWebView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // displayPenDocument does nothing unless the fragment is resumed, so a document set
        // earlier is only shown here.
        displayPenDocument();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field capture is asynchronous: the script is queued now and the values reach
        // LoadListener.saveFields later on the bridge thread.
        saveFormFields();
        webView.saveState(webViewBundle);
    }

    /**
     * Loads a javascript: URL that defines the capture functions and passes jsfunc()'s JSON to the
     * bridge registered as "HTMLOUT" in setupWebView.
     */
    private void saveFormFields() {
        if (penDocument != null) {
            webView.loadUrl("javascript:" + domToJson + "\n" +
                    "window.HTMLOUT.saveFields(jsfunc());");
        }
    }

    /**
     * Exposed to page scripts as window.HTMLOUT. The JSONArray parse only validates the input and
     * its result is discarded. The raw string is what gets stored, so "[]" is saved but a
     * non-array such as "{}" is logged and dropped.
     */
    class LoadListener {
        @JavascriptInterface
        public void saveFields(String domJson) {
            Log.e("result", domJson);
            try {
                // only store values that parse as a JSON array
                new JSONArray(domJson);
                storeFieldValues(domJson);
            } catch (JSONException e) {
                Log.e(TAG, "Failed parsing dom json object", e);
                e.printStackTrace();
            }
        }
    }

    private void setupWebView() {
        webView.setWebViewClient(new FormidableWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // After every load, fields saved in unsavedValues are written back into the page.
                injectPreviousInputValues(view);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse webResourceResponse;
                // Favicon requests get an empty body so they never reach the form-sending path.
                if(url.contains("favicon")) {
                    webResourceResponse = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                } else {
                    // Any other URL is treated as a form submission, with its query string as the
                    // payload. It counts as a submit request if "submit" appears anywhere in it,
                    // ignoring case.
                    final JSONObject getJson = getJsonFromUrl(url);
                    final boolean isSubmitRequest = url.toLowerCase().contains("submit");
                    Log.w(TAG, "isSubmitRequest: " + isSubmitRequest);
                    // The network work is posted to the WebView's thread, and the intercepted
                    // request is answered with an empty body; the real page arrives later through
                    // onSuccess.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // A completed document is only sent again when the URL counts as a
                            // submit request; other navigations are dropped.
                            if (penDocument.getStatus() == PenDocument.Status.COMPLETED && !isSubmitRequest) {
                                Log.w(TAG, "form was already sent!");
                                return;
                            }
                            // When offline and attached, the send is skipped and only the cached
                            // offline dialog is shown.
                            if (!FormidableConnection.getInstance().isNetworkAvailable() && isAdded()) {
                                noConnAlertDialog = buildNoConnAlertDialog();
                                if (!noConnAlertDialog.isShowing()) {
                                    noConnAlertDialog.show();
                                }
                                return;
                            }
                            try {
                                FormidableConnection.getInstance().sendForm(penDocument, getJson, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                        // The body is decoded with the platform default charset.
                                        // Content-Type defaults to text/plain, and if several
                                        // headers match, the last one wins.
                                        String message = new String(bytes);
                                        String contentType = "text/plain";
                                        for (Header header : headers) {
                                            if (header.getName().equalsIgnoreCase("Content-Type")) {
                                                contentType = header.getValue();
                                            }
                                        }
                                        // Clearing the unsaved values before saving means the next
                                        // onPageFinished injects nothing into the fresh response
                                        // page.
                                        penDocument.setUnsavedValues(null);
                                        penDocument.setServerMessage(new ServerMessage(message, contentType));
                                        penDocument.setSubmitCount(penDocument.getSubmitCount() + 1);
                                        PenDocumentStorage.getInstance().save(penDocument);
                                        // The API base URL lets relative links and form actions in
                                        // the response resolve against the server; its forms are
                                        // rewritten to GET like the stored message's.
                                        webView.loadDataWithBaseURL(FormidableConnection.getInstance().getApiBaseURL(), getHtmlMessage(), "text/html", "UTF-8", null);
                                    }

                                    @Override
                                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                        Log.e(TAG, "Connection failed", throwable);
                                        // If there is no body, a generic connection error is
                                        // shown; otherwise the server's own error body becomes the
                                        // dialog message.
                                        String errorMessage = bytes == null ? getString(R.string.connection_error) : new String(bytes);
                                        reloadViewOnError(errorMessage);
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        super.onProgress(bytesWritten, totalSize);
                                        // Triggers the handler's finish notification as soon as
                                        // progress reports every byte written.
                                        if (bytesWritten == totalSize)
                                            sendFinishMessage();
                                    }
                                });
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, "shouldInterceptRequest", e);
                            }
                        }
                    });
                    webResourceResponse = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return webResourceResponse;
            }
        });
        // Places the WebView below the divider in the inflated RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.divider);
        WebSettings webSettings = webView.getSettings();
        // With no cache, every load goes back through shouldInterceptRequest and is never served
        // stale.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
        // Stays hidden until displayPenDocument finds a document.
        webView.setVisibility(View.INVISIBLE);
        webView.setLayoutParams(params);
    }

    private void injectPreviousInputValues(WebView view) {
        if (penDocument != null) {
            String json = penDocument.getUnsavedValues();
            if (json != null) {
                // escape for embedding in a single-quoted JavaScript string
                json = json.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
                Log.d(TAG, "json: " + json);

                // For each field, getPrevious scans the stored array and returns the first entry
                // with the same name; fields with no match are left alone. Checkboxes get their
                // checked state and other fields their value. If several fields share a name,
                // every one of them receives that first entry.
                final String updateFormFieldsJS = "var updateInput = function() { " +
                        "var json = '" + json + "';" +
                        "var objArray = JSON.parse(json);" +
                        "var getPrevious = function(name) {"
                        + "    for(var j=0; j<objArray.length; j++) {"
                        + "      var obj = objArray[j];"
                        + "      console.log(\"objectname: \" + obj.name);"
                        + "       if(obj.name == name)"
                        + "            return obj;"
                        + "   }"
                        + "};"

                        + "var updateTags = function(tags) {"
                        + "  for (var i=0; i < tags.length; i++) {"
                        + "    var tag = tags[i];"
                        + "    console.log(\"checking for value for\" + tag.name);"
                        + "    var storedTag = getPrevious(tag.name);"
                        + "    if(storedTag == undefined)"
                        + "      continue;"
                        + "   if(tag.tag == 'SELECT')"
                        + "       tag.selectedIndex = storedTag.selectedIndex;"
                        + "    else if(tag.type == 'checkbox')"
                        + "       tag.checked = storedTag.checked;"
                        + "   else"
                        + "       tag.value = storedTag.value;"
                        + "  }"
                        + "};"
                        + "updateTags(document.getElementsByTagName('input')); "
                        + "updateTags(document.getElementsByTagName('select')); "
                        + "updateTags(document.getElementsByTagName('textarea')); "
                        + "};";
                Log.d(TAG, "javascript: " + updateFormFieldsJS);
                // Defines updateInput and calls it in the same javascript: load.
                view.loadUrl("javascript:" + updateFormFieldsJS + "updateInput();");
            }
        }
    }

    private void displayPenDocument() {
        if (isResumed()) {
            // The WebView is visible only while a document is set.
            webView.setVisibility(penDocument == null ? View.INVISIBLE : View.VISIBLE);
            if (penDocument != null && penDocument.getServerMessage() != null) {
                // A stored server message is shown with the API base URL so relative links and
                // form actions resolve against the server; with no message the view is cleared to
                // about:blank.
                webView.loadDataWithBaseURL(FormidableConnection.getInstance().getApiBaseURL(), getHtmlMessage(), "text/html", "UTF-8", null);
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Rewrites method="post" to method="get", ignoring case, so form fields end up in the URL
     * query that getJsonFromUrl reads. For example, <form METHOD="POST"> becomes method="get".
     * Only the double-quoted spelling is matched. The caller must make sure a server message
     * exists.
     */
    private String getHtmlMessage() {
        return penDocument.getServerMessage().getMessage().replaceAll("(?i)method=\"post\"", "method=\"get\"");
    }

    /**
     * A malformed URL yields an empty object. A parameter named exactly "Submit" (case-sensitive)
     * is skipped, and a repeated name keeps its last value. For example,
     * ?name=Ann&age=3&Submit=Send gives {"name":"Ann","age":"3"}, with every value a string.
     */
    private JSONObject getJsonFromUrl(String getUrl){
        JSONObject getJson = new JSONObject();
        URI uri;
        try {
            uri = new URI(getUrl);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Get URI is malformed", e);
            return getJson;
        }

        List<NameValuePair> getParameters = URLEncodedUtils.parse(uri, "UTF-8");
        for (NameValuePair getParameter : getParameters) {
            if (getParameter.getName().equals("Submit"))
                continue;
            try {
                getJson.put(getParameter.getName(), getParameter.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "Error adding json value", e);
            }
        }
        return getJson;
    }

    private void reloadViewOnError(String message) {
        // The dialog is only shown while the fragment is attached to an activity.
        if (isAdded()) {
            errorAlertDialog = buildErrorAlertDialog(message);
            if (!errorAlertDialog.isShowing()) {
                errorAlertDialog.show();
            }
        }
    }

    @Override
    protected void setPenDocument(PenDocument newPenDocument) {
        // Setting the same document again does nothing. Otherwise the listener moves from the old
        // document to the new one, so only the current document can trigger refreshes.
        if (newPenDocument == penDocument)
            return;
        if (penDocument != null) {
            penDocument.removeListener(this);
        }
        penDocument = newPenDocument;
        if (penDocument != null) {
            penDocument.addListener(this);
        }
        displayPenDocument();
    }

    @Override
    public void onStatusChanged(PenDocument.Status status) {
        // Only the switch to COMPLETED triggers a redisplay; other status changes are ignored.
        if (status == PenDocument.Status.COMPLETED) {
            displayPenDocument();
        }
    }

    private void storeFieldValues(String json) {
        // Saved at once, because this runs on the JavaScript bridge thread during onPause and no
        // later save is guaranteed.
        penDocument.setUnsavedValues(json);
        PenDocumentStorage.getInstance().save(penDocument);
    }

    private AlertDialog buildNoConnAlertDialog() {
        // Returns the cached dialog when one exists; its OK button only dismisses it.
        if (noConnAlertDialog != null) {
            return noConnAlertDialog;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.connection_error_title))
                .setMessage(getResources().getString(R.string.connection_offline))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }

    private AlertDialog buildErrorAlertDialog(String message) {
        // A cached dialog is reused with the new message. Pressing yes reloads the stored server
        // message, but only if the network is available when the posted task runs.
        if (errorAlertDialog != null) {
            errorAlertDialog.setMessage(message);
            return errorAlertDialog;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (FormidableConnection.getInstance().isNetworkAvailable()) {
                                    webView.loadDataWithBaseURL(FormidableConnection.getInstance().getApiBaseURL(), getHtmlMessage(), "text/html", "UTF-8", null);
                                }
                            }
                        });
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }
}
