/*
 * Shows one of three legal texts, picked by the "setting" string in the fragment arguments.
 * "license_agreement" reveals a scroll view whose text view holds a heading with the app name and
 * package version, followed by the raw EULA resource. Any other value reveals a WebView set up for
 * zoom and fit-to-width. That WebView gets raw HTML only for "attributions" or "privacy_policy";
 * for other values it stays empty. Two private helpers read a raw resource into a String,
 * differing only in what they return when reading fails.
 */
package com.milador.liveforms.settings;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.milador.liveforms.R;
import com.milador.liveforms.documenttabs.FormidableWebViewClient;

import java.io.InputStream;

public class AboutLegalFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.legal_layout, group, false);
        Bundle arguments = getArguments();
        // The value is compared only against literal keys below, so its exact spelling decides
        // which view becomes visible.
        String settings =  arguments.getString("setting");
        if (settings.equals("license_agreement")) {
            ScrollView textView_scrollView = (ScrollView) view.findViewById(R.id.textView_scrollView);
            textView_scrollView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // LinkMovementMethod lets link spans in the text respond to taps and lets the text
            // view scroll its content.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            StringBuilder stringbuilder = new StringBuilder();
            // Kept when the package lookup throws, so the heading then reads " vunknown" after the
            // app name.
            String version = "unknown";
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (Exception e) {
            }
            // With a versionName of 2.0 this yields the trademarked app name, then " v2.0", then a
            // blank line before the agreement text.
            String appName = getString(R.string.app_name_with_trademark) + " v" + version + "\n\n";
            stringbuilder.append(appName);
            // getContent returns null when reading fails, and StringBuilder appends a null String
            // as the four characters "null".
            stringbuilder.append(getContent(R.raw.eula));
            String eula = stringbuilder.toString();

            textView.setText(eula);
        } else {
            WebView webView = (WebView) view.findViewById(R.id.webView);
            webView.setVisibility(View.VISIBLE);

            webView.setWebViewClient(new FormidableWebViewClient());

            webView.setBackgroundColor(Color.TRANSPARENT);

            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            // Wide viewport together with overview mode below makes the page lay out at its own
            // width and then scale down to fit the screen.
            webSettings.setUseWideViewPort(true);
            // Activate zoom controls
            webSettings.setBuiltInZoomControls(true);
            // Pinch zoom stays available through the built-in controls, but the on-screen zoom
            // buttons are hidden.
            webSettings.setDisplayZoomControls(false);

            // Fit site to screen
            webSettings.setLoadWithOverviewMode(true);
            // Don't use the cache
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Don't display scrollbars
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            // Any setting other than these two leaves the WebView visible but without content.
            if (settings.equals("attributions")) {
                InputStream is = getResources().openRawResource(R.raw.attributions);
                // The HTML text is handed over directly rather than as a URL, so the page has no
                // base address.
                webView.loadData(getString(is), "text/html", "UTF-8");
            } else if (settings.equals("privacy_policy")) {
                InputStream is = getResources().openRawResource(R.raw.privacy_policy);
                webView.loadData(getString(is), "text/html", "UTF-8");
            }
            // Forces the whole fragment root, including the WebView, to render in a software layer
            // instead of a hardware one.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        return view;
    }

    /**
     * Sizes the buffer from available() and reads once, then decodes with the platform default
     * charset; any exception yields the empty string.
     */
    private String getString(InputStream inputStream) {
        String text = "";
        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            text = new String(buffer);
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Same read as getString, but any exception returns null instead of "".
     */
    private String getContent(int aFileId) {
        String content = null;
        try {
            // Uses the activity's resources, so the fragment must be attached when this runs.
            Resources res = getActivity().getResources();
            InputStream stream = res.openRawResource(aFileId);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            content = new String(buffer);
        } catch (Exception e) {
        }

        return content;
    }
}
