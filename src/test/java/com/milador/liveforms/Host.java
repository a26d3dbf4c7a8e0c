package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ListView;

import com.milador.live.bluetooth.connection.command.PenData;
import com.milador.live.penaccess.client.PenManager;
import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;
import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.milador.liveforms.milador.MiladorStrokesCollection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PenStandIn;

/**
 * Plays Android's part around the app in a run: a fresh process (the singletons), the service start
 * and bind that startService and bindService ask for, and waiting for other threads' work.
 */
final class Host {
    private static final List<PenPusherService> services = new ArrayList<>();

    private Host() {
    }

    /** A fresh process: the app's singletons start over. */
    static void newProcess() throws Exception {
        stop();
        ReflectionHelpers.setStaticField(PenDocumentStorage.class, "instance", null);
        ReflectionHelpers.setStaticField(PenDocumentSQLiteOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(FormidableConnection.class, "instance", null);
        MainActivity.service = null;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Ends what a service started, as the process's end would. */
    static void stop() throws Exception {
        for (PenPusherService service : services) {
            ((PenDocumentSendQueue) ReflectionHelpers.getField(service, "sendQueue")).stop();
            PenManager penManager = ReflectionHelpers.getField(service, "penManager");
            if (penManager != null) { // none without a Bluetooth adapter
                penManager.stop();
            }
        }
        services.clear();
        PenStandIn.reset();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void saveLogin(String server, String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server", server)
                .putString("username", username).putString("password", password).commit();
    }

    /** Creates the service the app asked to start, and lets bindService reach it. */
    static PenPusherService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(PenPusherService.class.getName(), intent.getComponent().getClassName());
        PenPusherService service = Robolectric.buildService(PenPusherService.class, intent).create().startCommand(0, 1).get();
        services.add(service);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PenPusherService.class), service.onBind(intent));
        return service;
    }

    /** MainActivity as the app opens it, with its service started and bound. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        startRequestedService();
        main.start().postCreate(null).resume().visible();
        idleUntil("the service to connect", () -> MainActivity.getService() != null);
        return main;
    }

    /** Clicks an item of a dialog's list, as a finger does. */
    static void clickItem(AlertDialog dialog, int item) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    /** Runs the main looper until the condition holds; other threads' work is awaited for 20 s at most. */
    static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Waited in vain for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Android's media provider, as far as the framework uses it for the app's file URIs in camera
     * intents (for apps that target SDK 29 and lower): a file is "scanned" into a content URI whose
     * file the camera then writes.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file").buildUpon()
                    .appendQueryParameter("path", arg).build());
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getQueryParameter("path")), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A WebView as a device's: restoring from no saved state restores nothing. */
    @Implements(WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        @Override
        @Implementation
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** A received document with these strokes, stored as the service stores pen data. */
    static PenDocument storeDocument(String name, byte[] strokes, PenDocument.Status status) throws Exception {
        PenData penData = new PenData(null);
        penData.appendData(strokes);
        MiladorStrokesCollection strokesCollection = new MiladorStrokesCollection();
        strokesCollection.setData(penData);
        strokesCollection.setProgress(100);
        PenDocument document = new PenDocument(strokesCollection);
        document.setName(name);
        document.setStatus(status);
        PenDocumentStorage storage = PenDocumentStorage.getInstance();
        storage.add(document);
        storage.sort();
        storage.save(document);
        return document;
    }
}
