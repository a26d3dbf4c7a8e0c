package com.milador.liveforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.milador.live.bluetooth.connection.command.PenData;
import com.milador.live.penaccess.client.PenManager;
import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;
import com.milador.liveforms.formidableconnection.FormidableConnection;
import com.milador.liveforms.milador.MiladorStrokesCollection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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
    }

    /** Ends what a service started, as the process's end would. */
    static void stop() throws Exception {
        for (PenPusherService service : services) {
            ((PenDocumentSendQueue) ReflectionHelpers.getField(service, "sendQueue")).stop();
            ((PenManager) ReflectionHelpers.getField(service, "penManager")).stop();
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
