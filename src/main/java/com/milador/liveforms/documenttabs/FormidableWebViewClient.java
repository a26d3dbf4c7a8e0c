package com.milador.liveforms.documenttabs;

import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milador.liveforms.formidableconnection.FormidableConnection;

/**
 * Lets web content in the document view log in with the connection's credentials.
 */
public class FormidableWebViewClient extends WebViewClient {
    private final String TAG = FormidableWebViewClient.class.getSimpleName();

    public FormidableWebViewClient() {
        super();
    }

    /*
     * SSL errors are logged and the load is cancelled.
     */
    @Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.w("FormidableWebViewClient::onReceivedSslError", error.toString());
        // Cancelling is final for this load; nothing is retried.
        handler.cancel();
    }


    /*
    * answers an HTTP authentication request of the Formidable server with the username and password
    * of the Formidable connection; any other host's request is cancelled
    */
    @Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        FormidableConnection fc = FormidableConnection.getInstance();
        // Credentials are read from the shared connection at each challenge, so a change there
        // applies to the next request.
        if (host != null && host.equalsIgnoreCase(Uri.parse(fc.getApiBaseURL()).getHost())) {
            handler.proceed(fc.getUsername(), fc.getPassword());
        } else {
            handler.cancel();
        }
    }
}
