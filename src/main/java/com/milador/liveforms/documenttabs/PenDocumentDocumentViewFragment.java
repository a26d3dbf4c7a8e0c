/*
 * Shows a pen document's pages as PNG images in a WebView, either the stroke pages or the text
 * pages depending on the showText argument. Each document gets a local folder under
 * PenDocumentStorage.fileDir. setPenDocument asks the Formidable server for a zip of the pages and
 * sends the folder's modification time as the local version. A successful reply is unpacked into
 * the folder, stamped with the server's Last-Modified time and shown as an HTML page of img tags.
 * The fragment also redraws when its document reaches COMPLETED, and on each resume it redraws
 * from the folder without downloading.
 */
package com.milador.liveforms.documenttabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.milador.liveforms.App;
import com.milador.liveforms.PenDocument;
import com.milador.liveforms.PenDocumentStorage;
import com.milador.liveforms.R;
import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.utils.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PenDocumentDocumentViewFragment extends BaseDocumentViewFragment implements PenDocument.PenDocumentListener {
    private static final String TAG = "PenDocumentDocumentViewFragment";
    private WebView webView;
    private ProgressBar progressBar;
    private File fileDir;
    /**
     * When true, selects the "text" folder and textpng.zip; when false, the "strokes" folder and
     * png.zip.
     */
    private boolean showTextView = false;

    private FormidableConnection formidableConnection = FormidableConnection.getInstance();

    /**
     * Both values are read back in onCreate; "documentId" is read by the base class.
     */
    public static PenDocumentDocumentViewFragment newInstance(long firstDocumentId, boolean showTextView) {
		PenDocumentDocumentViewFragment pendocumentViewFragment = new PenDocumentDocumentViewFragment();
        Bundle args = new Bundle();
        args.putLong("documentId", firstDocumentId);
        args.putBoolean("showText", showTextView);
        pendocumentViewFragment.setArguments(args);
		return pendocumentViewFragment;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // showTextView must be set before createFileDir, because it picks the folder name.
            showTextView = bundle.getBoolean("showText", false);
        }
        // With no document yet, fileDir stays null until setPenDocument supplies one.
        createFileDir(penDocument);

    }
    

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_pendocument_view, null);

        webView = (WebView) v.findViewById(R.id.fragment_pendocument_view_WebView);
        webView.setWebViewClient(new FormidableWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        // A wide viewport with overview mode starts zoomed out so that a page image fits the
        // screen width; pinch zoom works while the on-screen buttons stay hidden.
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_pendocument_view_ProgressBar);
        // Hidden until a download starts.
        progressBar.setVisibility(View.GONE);
        return v;
    }

    @Override
	public void onResume() {
		super.onResume();

        // Redraws from the files already on disk; no download starts here.
        displayPenDocument();
	}
	
	@Override
	public void onDestroy() {
        if (penDocument != null) {
            // Unregisters so the document stops calling back into this fragment.
            penDocument.removeListener(this);
        }
		super.onDestroy();
	}

    private boolean createFileDir(PenDocument doc) {
        if (doc == null) {
            return false;
        }
        // A document whose formidable id is 42 gets PenDocumentStorage.fileDir + "42" + separator
        // + "strokes", or "text" when text is shown.
        fileDir = new File(PenDocumentStorage.fileDir + doc.getFormidableId() + File.separator + (showTextView ? "text" : "strokes"));
        // mkdir creates only the last level, so the document's folder must already exist; a
        // directory that already exists counts as success.
        if (!fileDir.mkdir() && !fileDir.isDirectory()) {
            Log.e(TAG, "Failed creating fileDir" + fileDir.getPath());
            return false;
        }
        return true;
    }

    private void showProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void downloadImage(PenDocument penDocument) {
        if (penDocument != null) {
            // Offline, the download is skipped. The alert appears only while the fragment is
            // resumed; otherwise the call does nothing.
            if (!formidableConnection.isNetworkAvailable() && isResumed()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.connection_error_title))
                        .setMessage(getResources().getString(R.string.connection_offline))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }    
            else {
	            // The folder's modification time is the local version stamp sent with the request. A
	            // folder without pages has no version yet, so it asks for the pages whatever its time.
	            String[] pages = fileDir.list();
	            final long localTimestamp = (pages == null || pages.length == 0) ? 0 : fileDir.lastModified();


                // Same choice as the folder name in createFileDir.
                final String filename = showTextView ? "textpng.zip" : "png.zip";
                showProgressBar();
	            Log.i(TAG, "Downloading " + filename + " for document " + penDocument);
	            // The local stamp goes with the request; a 304 reply arrives in onFailure and
	            // leaves the folder untouched.
	            formidableConnection.downloadDocumentFile(filename, penDocument.getFormidableId(), localTimestamp, new FileAsyncHttpResponseHandler(App.getContext()) {
	                @Override
	                public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        hideProgressBar();
                        if (throwable instanceof HttpResponseException) {
                           HttpResponseException httpThrowable = (HttpResponseException)throwable;
                           // 304 means the local pages are current, so the view already showing
                           // them is kept.
                           if (httpThrowable.getStatusCode() == 304) {
                                Log.d(TAG, "image not modified since last download");
                                return;
                            }
                        }
	                    Log.e(TAG, "image download failed " + throwable.getMessage());
	                    // The error page is written only while resumed, when getActivity and the
	                    // WebView are available.
	                    if (isResumed()) {
                            String errorHtml = "<p style=\"font-size:2em;\">"+getActivity().getString(R.string.document_view_failed_loading)+"</p>";
		                    webView.loadData(errorHtml, "text/html", "utf-8");
	                    }
	                }

	                @Override
	                public void onSuccess(int i, Header[] headers, File file) {
	                    Log.i(TAG, "image download successful");
                        // Long.MAX_VALUE marks that no Last-Modified header was found; the folder
                        // then keeps whatever time the unzip left it.
                        long timestamp = Long.MAX_VALUE;
                        for (Header header : headers) {
                            if (header.getName().equalsIgnoreCase("Last-Modified")) {
                                Date date = DateUtils.parseDate(header.getValue());
                                timestamp = date.getTime();
                                break;
                            }
                        }
                        // unzip empties the folder first, so old pages are replaced, not merged. After
                        // a failed unzip the oldest stamp makes the next request fetch them again.
                        if (!unzip(file, fileDir)) {
                            timestamp = 0;
                        }
                        // If the header parses to, say, 1000 ms, the folder's time becomes 1000
                        // and that value is sent with the next request.
                        if (timestamp != Long.MAX_VALUE) {
                            fileDir.setLastModified(timestamp);
                        }
                        loadDownloadedImage();
                        hideProgressBar();
	                }
	            });
            }
        }
    }

    /**
     * Does nothing unless resumed; a missing folder gives a null list and leaves the WebView
     * unchanged.
     */
    private void loadDownloadedImage() {
        if (isResumed()) {
            Log.v(TAG, "Loading downloaded images");
            // Only .png files are shown, sorted by name, since listFiles order is not sorted.
            File[] imageFiles = fileDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".png");
                }
            });

            if (imageFiles != null) {
                // File sorts by path, and each saved name starts with its zip entry name, so the
                // pages follow entry-name order.
                Arrays.sort(imageFiles);
                String htmlEntity = "<html><body bgcolor=\"#eeeeee\">";
                for (File imageFile :imageFiles) {
                    Log.d(TAG, "Loading image into html: " + imageFile.getPath());

                    htmlEntity += "<img src='file://" + imageFile.getPath() + "' style='background-color:white;display:block;margin-left:auto;margin-right:auto;'/>";

                }
                htmlEntity += "</body></html>";

                webView.loadDataWithBaseURL(null, htmlEntity, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * @return false if the extraction failed
     */
    private static boolean unzip(File zipFile, File targetDirectory) {
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis); {
                ZipEntry ze;

                deleteDirectory(targetDirectory);
                targetDirectory.mkdirs();
                // The trailing separator stops a sibling such as "strokes2" from passing the
                // prefix check against "strokes".
                String targetPath = targetDirectory.getCanonicalPath() + File.separator;

                while ((ze = zis.getNextEntry()) != null) {
                    // Each entry is saved as its name, a dot, a random UUID and ".png", so "page1"
                    // becomes "page1.<uuid>.png" and passes the .png filter even without an
                    // extension.
                    String filename = targetDirectory.getPath() + File.separator + ze.getName() + "." + UUID.randomUUID().toString() + ".png";
                    File file = new File (filename);
                    // Entries whose resolved path falls outside the folder, such as names with
                    // "..", are skipped.
                    if (!file.getCanonicalPath().startsWith(targetPath)) {
                        Log.w(TAG, "Skipping zip entry outside target directory: " + ze.getName());
                        zis.closeEntry();
                        continue;
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    Log.v(TAG, "Unzipping to " + filename);
                    FileOutputStream fout = new FileOutputStream(filename, false);

                    // reading and writing
                    int count;
                    byte[] buffer = new byte[1024];
                    // Copies the entry in 1 KB blocks until its data ends.
                    while((count = zis.read(buffer)) > 0) {
                        fout.write(buffer, 0, count);
                    }

                    zis.closeEntry();
                    fout.close();
                }
                zis.close();
            }
        } catch(Exception e) {
            // Files already extracted stay, and the caller still reloads the view.
            Log.e(TAG, "Unzip failed", e);
            return false;
        }
        return true;
    }

    @Override
    protected void setPenDocument(PenDocument newPenDocument) {
        // The old document is unregistered before the new one is registered, even when both are
        // the same.
        if (penDocument != null) {
            penDocument.removeListener(this);
        }
        if (newPenDocument != null) {
            newPenDocument.addListener(this);
        }
        // The folder and the view change only for a different document, but a download is
        // requested on every call with a non-null document.
        if (newPenDocument != penDocument) {
            penDocument = newPenDocument;
            createFileDir(newPenDocument);
            displayPenDocument();
        }
        if (penDocument != null) {
            downloadImage(penDocument);
        }

    }

    private void clearWebView() {
        if (webView != null)  {
            // about:blank empties the page before the images are drawn again.
            webView.loadUrl("about:blank");
        }
    }
    
    private void displayPenDocument() {
		// Before resume the view may not exist yet, and onResume calls this method again.
		if (isResumed()) {
			clearWebView();
			
			if (penDocument != null) {
                loadDownloadedImage();
			}
		}
	}

    @Override
    public void onStatusChanged(PenDocument.Status newStatus) {
        // Other statuses leave the view as it is.
        if (newStatus == PenDocument.Status.COMPLETED) {
            displayPenDocument();
        }
    }


    /**
     * Delete the files directly inside a directory
     *
     * @param path the directory to empty
     */
    private static void deleteDirectory(File path) {

        // A path that is not a directory is left alone, and non-empty subfolders are not removed.
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                new File(path, children[i]).delete();
            }
        }
    }

    private class StrokesWebView extends WebView {

        public StrokesWebView(Context context) {
            super(context);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
}
