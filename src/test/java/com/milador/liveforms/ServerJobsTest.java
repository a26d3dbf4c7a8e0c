/*
 * Drives the app's login screen, settings checks, upload queue, attachment uploads and document
 * tabs under Robolectric, against a local server object created in setUp with the user anna and
 * password secret and stopped in tearDown. Each test acts through real activities, preferences or
 * document objects. It then waits with Host.idleUntil on a visible condition, and afterwards
 * checks both the app's state and what the server recorded for the document. The helpers chain
 * into flows: typeLogin then pressLogin for the login screen, startApp before any queue work,
 * uploaded to get a completed document with a server id, and openTabs to show that document.
 * Documents on the server are looked up by the server id the app stored in them.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.milador.liveforms.documenttabs.PenDocumentTabsActivity;
import com.milador.liveforms.formidableconnection.FormidableResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.FormidableServerStandIn;

/** Every job that talks to the Formidable server, against its stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The server the app talks to in each test; its document() lookup returns what it recorded for
     * a server id.
     */
    private FormidableServerStandIn server;
    /**
     * The app's default shared preferences, where the login is saved and from which the tests read
     * it back.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        server = new FormidableServerStandIn("anna", "secret");
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fresh LoginActivity from the given launch intent, null for a plain start, and types
     * the server's address, the user anna and the given password into its fields.
     */
    private Activity typeLogin(Intent launch, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) login.findViewById(R.id.serverEditText)).setText(server.address());
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("anna");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        return login;
    }

    private static void pressLogin(Activity login) {
        login.findViewById(R.id.loginButton).performClick();
        // Waits for either outcome: a successful login finishes the activity, and a failed one
        // hides the progress bar again; waiting for only one of them would hang on the other.
        Host.idleUntil("the server's answer", () -> login.isFinishing()
                || login.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void loginWithGoodCredentialsSavesThemAndOpensTheList() {
        Activity login = typeLogin(null, "secret");
        // With all three fields filled the button is enabled; the next test shows it disabled when
        // the password or the user name is empty.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        pressLogin(login);

        // Success finishes the login screen, starts MainActivity and saves all three values under
        // server, username and password.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.address(), preferences.getString("server", null));
        assertEquals("anna", preferences.getString("username", null));
        assertEquals("secret", preferences.getString("password", null));
    }

    /** The activity a tapped link resolves to, started with it. */
    private static Activity follow(String uri) throws Exception {
        // The BROWSABLE category makes resolution go through the manifest's link filters the way a
        // tapped link would, and MATCH_DEFAULT_ONLY keeps only activities that also accept the
        // default category.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        String activity = Host.app().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        // The resolved class is loaded by name and started with the link itself as its intent, so
        // the activity reads the query parameters from it.
        return Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), link).setup().get();
    }

    @Test
    public void loginFormPrefillsFromALinkAndAWrongPasswordShakes() throws Exception {
        // The link's query parameters fill the matching fields; no password is given, so the
        // button stays disabled.
        Activity login = follow("liveforms://login?username=anna&server=forms.example");
        assertTrue(login instanceof LoginActivity);
        assertEquals("anna", ((EditText) login.findViewById(R.id.usernameEditText)).getText().toString());
        assertEquals("forms.example", ((EditText) login.findViewById(R.id.serverEditText)).getText().toString());
        assertFalse(login.findViewById(R.id.loginButton).isEnabled()); // no password yet
        // A link without a server parameter leaves the server field empty.
        assertEquals("", ((EditText) follow("liveforms://login?username=bert").findViewById(R.id.serverEditText)).getText().toString());

        // Emptying the user name disables the button even with a password typed; restoring it lets
        // the wrong password be sent.
        login = typeLogin(null, "wrong");
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("");
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("anna");
        pressLogin(login);

        assertFalse(login.isFinishing());
        // The refused login shakes the field group with one animation, shows the connection_error
        // toast and saves no password.
        View fields = login.findViewById(R.id.dateTimeLayout);
        assertEquals(1, shadowOf(fields).getAnimations().size()); // shaken
        assertEquals(login.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", preferences.getString("password", ""));
    }

    @Test
    public void settingsTestTheConnectionAndLogOut() {
        Host.saveLogin(server.address(), "anna", "secret");
        Host.startMain(null);
        // Header 1 opens the user page, and its test_connection preference is clicked through its
        // listener directly.
        PreferenceFragment user = (PreferenceFragment) SettingsTest.page(1);
        Preference test = user.findPreference("test_connection");

        test.getOnPreferenceClickListener().onPreferenceClick(test);
        // Waiting for the preference to be enabled again is how the test knows the check has
        // finished.
        Host.idleUntil("the test", test::isEnabled);
        assertEquals("Connection to the server works.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong saved password makes the same check end with connection_error, so the check
        // reads the saved login on each click.
        preferences.edit().putString("password", "wrong").commit();
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        Host.idleUntil("the test", test::isEnabled);
        assertEquals(Host.app().getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Preference logOut = user.findPreference("log_out_button");
        // Logging out empties the saved password and opens LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so the earlier screens are cleared from the task.
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        assertEquals("", preferences.getString("password", null));
        Intent login = shadowOf(user.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Starts the app with a saved login; the service's queue sends what is sendable. */
    private void startApp() {
        Host.saveLogin(server.address(), "anna", "secret");
        Host.startMain(null);
    }

    private static void awaitStatus(PenDocument document, PenDocument.Status status) {
        // Polls until the document's status equals the wanted one.
        Host.idleUntil("status " + status, () -> document.getStatus() == status);
    }

    private static PenDocument uploaded(byte[] strokes) throws Exception {
        // Stores a document named Pending as NEW and returns it once the running queue has
        // completed it, so startApp must have been called first.
        PenDocument document = Host.storeDocument("Pending", strokes, PenDocument.Status.NEW);
        awaitStatus(document, PenDocument.Status.COMPLETED);
        return document;
    }

    @Test
    public void queueUploadsNewDocumentsAndMergesOnesTheServerKnows() throws Exception {
        startApp();
        PenDocument first = Host.storeDocument("Pending", new byte[700], PenDocument.Status.NEW); // two pages
        Location location = new Location("gps");
        location.setLatitude(59.5);
        location.setLongitude(18.25);
        // The location is set after storing but is still carried by the upload's location header.
        first.setLocation(location);

        awaitStatus(first, PenDocument.Status.COMPLETED);

        // After the upload the document holds the server's id, name and first page, and the server
        // has recorded the upload's content type and headers.
        FormidableServerStandIn.Document onServer = server.document(first.getFormidableId());
        assertEquals(onServer.name, first.getName());
        assertEquals(onServer.pages.get(0), first.getFirstPage());
        assertEquals(1, first.getSubmitCount());
        assertEquals("text/html", first.getServerMessage().getMimeType());
        assertTrue(first.getServerMessage().getMessage().contains("name=\"comment\""));
        assertEquals("application/vnd.milador.stf2", onServer.contentType);
        // The location header starts with latitude and longitude separated by a space, with more
        // text after them.
        assertTrue(onServer.uploadHeaders.get("X-XMS-LocationAtPenSubmit").startsWith("59.5 18.25 "));
        assertNotNull(onServer.uploadHeaders.get("X-XMS-DeviceTime"));

        PenDocument again = uploaded(new byte[1400]); // the same form once more, now on three pages
        // Uploading the same form again reuses the server id and extends it to three pages, the
        // submit count rises to 2, and the earlier local copy leaves storage, so a merge replaces
        // rather than duplicates.
        assertEquals(first.getFormidableId(), again.getFormidableId());
        assertEquals(3, server.document(again.getFormidableId()).pages.size());
        assertEquals(2, again.getSubmitCount());
        assertFalse(PenDocumentStorage.getInstance().contains(first));
    }

    @Test
    public void failedUploadsWaitAsTheServerSaysAndResendGoesAgain() throws Exception {
        startApp();
        // Parallel arrays: the retry header the server sends, the status expected after the
        // failure and the expected wait in seconds. "0" yields an Integer.MAX_VALUE second wait,
        // "-1" a permanent failure with 30 s, "120" that many seconds, and the unparsable "soon"
        // 30 s.
        String[] retryHeaders = { "0", "-1", "120", "soon" };
        PenDocument.Status[] statuses = { PenDocument.Status.FAILED, PenDocument.Status.FAILED_PERMANENTLY,
                PenDocument.Status.FAILED, PenDocument.Status.FAILED };
        long[] waits = { Integer.MAX_VALUE, 30, 120, 30 };
        PenDocument document = Host.storeDocument("Pending", new byte[] { 9 }, PenDocument.Status.RETRY);
        List<PenDocument.Status> seen = new ArrayList<>();
        document.addListener(seen::add);
        for (int i = 0; i < retryHeaders.length; i++) {
            // Each pass arms one failing 503 answer with its header, then resets the document to
            // RETRY with setRetryIn(-1) so the queue sends it again.
            server.failNextUpload(503, retryHeaders[i]);
            seen.clear();
            long start = System.currentTimeMillis();
            document.setStatus(PenDocument.Status.RETRY);
            document.setRetryIn(-1);

            // The document starts in RETRY, not SENDING, so the wait must first have seen SENDING;
            // checking only for a status other than SENDING would pass before the upload began.
            Host.idleUntil("the upload to fail", () -> seen.contains(PenDocument.Status.SENDING)
                    && document.getStatus() != PenDocument.Status.SENDING);

            assertEquals(retryHeaders[i], statuses[i], document.getStatus());
            long wait = (document.getRetryTime().getTime() - start) / 1000;
            // Allows 1 s below and 10 s above the expected wait, so for "120" the retry time must
            // fall 119 to 130 s after start.
            assertTrue(retryHeaders[i] + ": " + wait, wait >= waits[i] - 1 && wait <= waits[i] + 10);
            assertEquals("The upload failed on the server", document.getServerMessage().getMessage());
        }

        // With no failure armed any more, a FAILED document given setRetryIn(0) is sent at once
        // and completes.
        document.setStatus(PenDocument.Status.FAILED);
        document.setRetryIn(0); // resend
        awaitStatus(document, PenDocument.Status.COMPLETED);
        assertNotNull(server.document(document.getFormidableId()));
    }

    @Test
    public void responseParsingRules() throws Exception {
        // Fields come from the first entry of the responses array, and a message_mime of text/html
        // maps to ServerMessage.HTML.
        FormidableResponse json = new FormidableResponse("{\"responses\":[{\"document_id\":3,\"name\":\"Form\","
                + "\"message\":\"<p>ok</p>\",\"message_mime\":\"text/html\",\"document_pages\":[\"1.2.3.4\",\"1.2.3.5\"]}]}",
                "application/json");
        assertEquals(3, json.getDocumentId());
        assertEquals("Form", json.getDocumentName());
        assertEquals(ServerMessage.HTML, json.getMessage().getMimeType());
        assertEquals(2, json.getDocumentPages().size());

        // A plain-text body keeps only "no such host" as the message, and the document id defaults
        // to -1.
        FormidableResponse text = new FormidableResponse("UnknownHostException exception: no such host", "text/plain");
        assertEquals(-1, text.getDocumentId());
        assertEquals("no such host", text.getMessage().getMessage());

        // Unparsable JSON does not throw: the raw body becomes a plain-text message.
        FormidableResponse broken = new FormidableResponse("{not json", "application/json");
        assertEquals("{not json", broken.getMessage().getMessage());
        assertEquals(ServerMessage.PLAIN, broken.getMessage().getMimeType());

        // An empty responses array falls back to the app's error_sending_document text.
        FormidableResponse empty = new FormidableResponse(new JSONObject("{\"responses\":[]}"));
        assertEquals(Host.app().getString(R.string.error_sending_document), empty.getMessage().getMessage());
    }

    @Test
    public void attachmentsOfSentDocumentsAreUploaded() throws Exception {
        startApp();
        // The attachment is added once the document has a server id, and the running queue sends
        // it without further calls.
        PenDocument document = uploaded(new byte[] { 1, 2 });
        File photoFile = Attachment.createFile(".jpg");
        java.nio.file.Files.write(photoFile.toPath(), new byte[] { 10, 20, 30 });
        Attachment photo = Attachment.create(photoFile, "Shelf photo");
        document.addAttachment(photo);

        Host.idleUntil("the attachment to be sent", () -> photo.getStatus() == Attachment.Status.SENT);
        // The server stores the attachment's bytes under its given name; 3 bytes were written to
        // the file.
        assertEquals(3, server.document(document.getFormidableId()).attachments.get("Shelf photo").length);

        // This document is already COMPLETED, so only its attachment is sent, under an id the
        // server refuses.
        PenDocument unknown = Host.storeDocument("Elsewhere", new byte[] { 3 }, PenDocument.Status.COMPLETED);
        unknown.setFormidableId(999); // a document this server does not have
        Attachment lost = Attachment.create(photoFile, "Lost");
        unknown.addAttachment(lost);
        long start = System.currentTimeMillis();
        Host.idleUntil("the attachment to fail", () -> lost.getStatus() == Attachment.Status.FAILED);
        // The failed attachment's retry time lies at least 29 s after start.
        assertTrue(lost.getRetryTime().getTime() - start >= 29000);
    }

    private static ActivityController<PenDocumentTabsActivity> openTabs(PenDocument document) {
        // The extra holds the local id from getId, not the server id.
        Intent intent = new Intent(Host.app(), PenDocumentTabsActivity.class).putExtra("documentId", document.getId());
        return Robolectric.buildActivity(PenDocumentTabsActivity.class, intent).setup();
    }

    @Test
    public void responseTabShowsTheServerMessageAndSendsTheForm() throws Exception {
        startApp();
        PenDocument document = uploaded(new byte[] { 4, 4 });
        ActivityController<PenDocumentTabsActivity> controller = openTabs(document);
        Activity tabs = controller.get();
        WebView webView = tabs.findViewById(R.id.webView);
        // The response tab loads the server's message HTML, whose form points at the server over
        // https.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<form action=\"https://" + server.address()));

        // on pause the fragment asks the page's script for the field values, which it hands over
        controller.pause();
        // Pausing loads a URL that ends in a script call handing jsfunc()'s result to the HTMLOUT
        // interface.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("window.HTMLOUT.saveFields(jsfunc());"));
        String fields = "[{\"name\":\"comment\",\"type\":\"text\",\"tag\":\"INPUT\",\"value\":\"It's fine\"}]";
        // Robolectric runs no page script, so the test calls the registered interface's saveFields
        // itself, by reflection because only the interface object is at hand.
        Object page = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method saveFields = page.getClass().getMethod("saveFields", String.class);
        saveFields.setAccessible(true);
        saveFields.invoke(page, fields);
        assertEquals(fields, document.getUnsavedValues());
        controller.resume();
        // Once the page has loaded, the saved values are put back through a script URL in which
        // the apostrophe is escaped with a backslash, so it cannot end the script's string early.
        webView.getWebViewClient().onPageFinished(webView, "about:blank"); // the page loaded: values put back
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("It\\'s fine"));

        // submitting the form: the WebView asks for its GET URL
        String submit = "https://" + server.address() + FormidableServerStandIn.API + "documents/" + document.getFormidableId()
                + "?comment=Fine&approved=yes&notes=Call+back&Submit=Send";
        webView.getWebViewClient().shouldInterceptRequest(webView, submit);
        Host.idleUntil("the server's reply", () -> shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Saved:"));

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Saved: comment = Fine, approved = yes, notes = Call back"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("method=\"get\"")); // the reply's form sends its fields too
        assertEquals("Call back", server.document(document.getFormidableId()).fields.get("notes"));
        // A submit from the page counts as a second submission and clears the unsaved values.
        assertEquals(2, document.getSubmitCount());
        assertNull(document.getUnsavedValues());

        // a log-in asked for while showing the page: the server's own host gets the user, others nothing
        List<String> auth = new ArrayList<>();
        class Handler extends HttpAuthHandler {
            @Override
            public void proceed(String username, String password) {
                auth.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                auth.add("cancelled");
            }
        }
        // Only the server's host gets the saved user name and password; the request from any other
        // host is cancelled.
        webView.getWebViewClient().onReceivedHttpAuthRequest(webView, new Handler(), "localhost", "formidable");
        webView.getWebViewClient().onReceivedHttpAuthRequest(webView, new Handler(), "pictures.example", "photos");
        assertEquals(List.of("anna:secret", "cancelled"), auth);

        // With an id the server lacks, its error text is shown in a dialog instead of the page.
        document.setFormidableId(999); // a form the server does not have: its answer shows in a dialog
        webView.getWebViewClient().shouldInterceptRequest(webView, submit);
        Host.idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No such document", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void pageImagesTabFetchesThePagesOnceAndShowsFailures() throws Exception {
        startApp();
        PenDocument document = uploaded(new byte[1100]); // three pages
        // Page images are cached in a strokes folder under the document's server id.
        File folder = new File(PenDocumentStorage.fileDir + document.getFormidableId(), "strokes");
        folder.getParentFile().mkdirs(); // the document's cache folder is there already, its pages not
        Activity tabs = openTabs(document).get();
        // Tab 2 is the page images tab.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2));
        WebView pages = tabs.findViewById(R.id.fragment_pendocument_view_WebView);

        Host.idleUntil("the page images", () -> shadowOf(pages).getLastLoadDataWithBaseURL() != null
                && shadowOf(pages).getLastLoadDataWithBaseURL().data.contains("<img "));
        String[] shown = folder.list();
        assertEquals(3, shown.length);
        String html = shadowOf(pages).getLastLoadDataWithBaseURL().data;
        // Splitting on "<img " leaves one more piece than there are tags, hence the minus one.
        assertEquals(3, html.split("<img ").length - 1);
        assertTrue(html.indexOf("/page1.") < html.indexOf("/page2.") && html.indexOf("/page2.") < html.indexOf("/page3.")); // in page order
        // The cache folder's modification time is set to the server's lastModified value for the
        // document.
        assertEquals(server.document(document.getFormidableId()).lastModified, folder.lastModified());

        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(0));
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2)); // fetched again: not modified
        // The wait is on the progress bar because a not-modified answer changes no images; the
        // folder must then list the same files as before.
        Host.idleUntil("the answer", () -> tabs.findViewById(R.id.fragment_pendocument_view_ProgressBar).getVisibility() != View.VISIBLE);
        assertEquals(java.util.Arrays.asList(shown), java.util.Arrays.asList(folder.list()));

        document.setFormidableId(999); // pages of a document the server does not have
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(0));
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2));
        // The error page is loaded with loadData rather than loadDataWithBaseURL, so the wait
        // checks getLastLoadData.
        WebView failed = tabs.findViewById(R.id.fragment_pendocument_view_WebView);
        Host.idleUntil("the error", () -> shadowOf(failed).getLastLoadData() != null);
        assertTrue(shadowOf(failed).getLastLoadData().data.contains(Host.app().getString(R.string.document_view_failed_loading)));
    }
}
