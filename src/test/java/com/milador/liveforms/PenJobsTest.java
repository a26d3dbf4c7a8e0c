/*
 * Tests the app's pen paths with PenStandIn pens: scanning and bonding, the service's start,
 * stroke transfers into stored documents, location tagging, and direct use of the PenManager
 * library. setUp gives each test a fresh process through Host.newProcess. Each test then prepares
 * pens, starts MainActivity through startListening or a library client through startLibrary, and
 * waits with Host.idleUntil on preferences, storage, the SQLite helper or the pen's fields,
 * because that work happens off the test's path. Managers from startLibrary are stopped in
 * tearDown. The service's own manager is stopped by Host.stop at the next newProcess.
 */
package com.milador.liveforms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.milador.live.bluetooth.connection.command.PenSerial;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.PenManager;
import com.milador.live.penaccess.client.SetPenDisconnectTimeListener;
import com.milador.live.penaccess.client.SetPenNameListener;
import com.milador.live.penaccess.client.SetPenNotifyMemThrshldListener;
import com.milador.live.penaccess.client.SetPenTimeListener;
import com.milador.live.penaccess.client.UpdatePenFirmwareListener;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.common.PenBTUtil;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;
import com.milador.liveforms.db.PenDocumentSQLiteOpenHelper;
import com.milador.liveforms.milador.PenAccessListener;
import com.milador.liveforms.milador.PenSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import standin.PenStandIn;

/** Every job that talks to the pen, with the pen stand-in as the pen. */
@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {
    /**
     * Default shared preferences, where the app stores pen name, battery, firmware, serial and the
     * dp201Mode and enableGps switches that these tests read or set.
     */
    private SharedPreferences preferences;
    /**
     * Only managers made by startLibrary are kept here. The service's manager is not kept here, so
     * tearDown does not stop it.
     */
    private final List<PenManager> managers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @After
    public void tearDown() {
        // Stops each library manager so it does not keep listening into the next test's process.
        for (PenManager manager : managers) {
            manager.stop();
        }
    }

    private static byte[] strokes(int size) {
        byte[] strokes = new byte[size];
        // Seeding with the size makes the same size always give the same bytes. The helper also
        // supplies firmware images.
        new Random(size).nextBytes(strokes);
        return strokes;
    }

    private static MainActivity startListening() {
        // startMain returns once the service is bound. Waiting for appListens as well means any
        // pen connected afterwards finds the app listening.
        MainActivity main = Host.startMain(null).get();
        Host.idleUntil("the app to listen for pens", PenStandIn::appListens);
        return main;
    }

    /** Menu, scanning options (0: DP-201, 1: LivePen2), discovery until the pens found are offered. */
    private static void scan(MainActivity main, int penType) {
        // The menu click only queues the fragment transaction. Executing it makes the options
        // dialog findable by its tag.
        shadowOf(main).clickMenuItem(R.id.menu_scan_for_pens_milador);
        main.getFragmentManager().executePendingTransactions();
        DialogFragment options = (DialogFragment) main.getFragmentManager().findFragmentByTag("scanningOptionsDialog");
        Host.clickItem((AlertDialog) options.getDialog(), penType);
        // The progress dialog appears only after looper work, and by then discovery must be
        // running and the options dialog gone.
        Host.idleUntil("the progress dialog", () -> main.getFragmentManager().findFragmentByTag("scanForPensDialog") != null);
        assertNull(main.getFragmentManager().findFragmentByTag("scanningOptionsDialog"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Discovery ends only when the test says so, so the pens found are offered at a point the
        // test chooses.
        PenStandIn.finishDiscovery();
        Host.idleUntil("discovery to end", () -> main.getFragmentManager().findFragmentByTag("scanForPensDialog") == null);
    }

    @Test
    public void livePen2ScanOffersThePensFoundAndBondsTheChosenOne() throws Exception {
        // Two LivePen2 pens, one of them nameless, plus a DP-201, all discoverable.
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").inRange();
        PenStandIn.livePen2("00:07:CF:44:55:66", null).inRange();
        PenStandIn.dp201("00:11:22:33:44:55", "DP-201 B").inRange(); // not a LivePen2
        MainActivity main = startListening();

        scan(main, 1);

        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the two LivePen2 pens are offered, the nameless one as "Unknown".
        assertEquals(2, choose.getListView().getAdapter().getCount());
        assertEquals("LivePen2 A", choose.getListView().getAdapter().getItem(0));
        assertEquals("Unknown", choose.getListView().getAdapter().getItem(1));
        // The default of true means the check passes only if choosing LivePen2 actually stored
        // false.
        assertFalse(preferences.getBoolean("dp201Mode", true));
        Host.clickItem(choose, 0);
        // Connecting only after both bonding and listening keeps the connect from racing the app's
        // renewed listen.
        Host.idleUntil("the pen to be bonded and listened for",
                () -> pen.device.getBondState() == BluetoothDevice.BOND_BONDED && PenStandIn.appListens());
        pen.connect();
        // The name reaches preferences only once the app has talked to the pen it bonded.
        Host.idleUntil("the pen's name", () -> "LivePen2 A".equals(preferences.getString("milador_pen_name", null)));
    }

    @Test
    public void dp201ScanUnbondsABondedPenFirstAndNoPenFoundIsToasted() throws Exception {
        // The pen is already bonded. The receiver records every bond-state broadcast in order, to
        // show that the old bond is dropped before the new one is made.
        PenStandIn pen = PenStandIn.dp201("00:11:22:33:44:55", "DP-201 Pen").inRange().bonded();
        List<Integer> bondStates = Collections.synchronizedList(new ArrayList<>());
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bondStates.add(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        MainActivity main = startListening();

        scan(main, 0);
        Host.clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        // Waiting for three broadcasts rather than for the bond alone means the assertion below
        // sees the whole sequence.
        Host.idleUntil("the new bond", () -> bondStates.size() == 3 && PenStandIn.appListens());
        assertEquals(List.of(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED), bondStates);
        // The default of false means the check passes only if the DP-201 choice stored true.
        assertTrue(preferences.getBoolean("dp201Mode", false));

        // The same pen, still in range, is scanned again as a LivePen2.
        scan(main, 1); // the DP-201 is no LivePen2
        assertEquals(main.getString(R.string.scanning_complete_but_no_pens_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScanEndingAfterTheMainScreenClosedShowsNothingOnIt() throws Exception {
        PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").inRange();
        ActivityController<MainActivity> main = Host.startMain(null);
        Host.idleUntil("the app to listen for pens", PenStandIn::appListens);
        // The scan is started on the service directly, so no menu dialogs of the activity are
        // involved.
        MainActivity.getService().startScanningForPens(false);
        Host.idleUntil("the discovery", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The activity is fully destroyed while discovery still runs.
        main.pause().stop().destroy();
        // The last dialog shown before discovery ends. Any dialog the scan's end showed would
        // replace it as the latest.
        Dialog shown = ShadowDialog.getLatestDialog();

        PenStandIn.finishDiscovery();
        Host.idleUntil("the discovery to end", () -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertSame(shown, ShadowDialog.getLatestDialog()); // no "choose pen" dialog on the closed screen
    }

    @Test
    public void withoutBluetoothScanningIsRefusedWithAToast() throws Exception {
        // The service then has no pen manager, and the LivePen2 choice ends in a toast instead of
        // a scan.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Host.startMain(null).get();
        shadowOf(main).clickMenuItem(R.id.menu_scan_for_pens_milador);
        main.getFragmentManager().executePendingTransactions();
        DialogFragment options = (DialogFragment) main.getFragmentManager().findFragmentByTag("scanningOptionsDialog");
        Host.clickItem((AlertDialog) options.getDialog(), 1);
        // A single looper pass runs the posted work that shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceStartShowsItsNotificationAndListensForBondedPensWithoutScanning() throws Exception {
        // The pen is bonded but never made discoverable, so the app must reach it through the
        // bonded list.
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").bonded();

        startListening();

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by the id the app posts it under, and must be
        // ongoing.
        Notification notification = shadowOf(notifications).getNotification(1337);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Live Forms", shadowOf(notification).getContentTitle());
        // The service's start asks the system to enable Bluetooth, and the adapter is enabled
        // without any discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        pen.connect();
        Host.idleUntil("the pen's name", () -> "LivePen2 A".equals(preferences.getString("milador_pen_name", null)));
    }

    /** Connects the pen and waits for the document its strokes become. */
    private static PenDocument receive(PenStandIn pen) throws Exception {
        // The count is taken before connecting, so an existing document cannot satisfy the wait.
        // The new one is expected at index 0.
        int before = PenDocumentStorage.getInstance().size();
        pen.connect();
        Host.idleUntil("the strokes", () -> PenDocumentStorage.getInstance().size() > before
                && PenDocumentStorage.getInstance().get(0).getStrokesCollection().getStatus() == IStrokesCollection.Status.COMPLETE);
        return PenDocumentStorage.getInstance().get(0);
    }

    @Test
    public void livePen2StrokesBecomeAStoredDocumentAndThePenTellsOfItself() throws Exception {
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").bonded();
        byte[] strokes = strokes(700);
        pen.holdStrokes(strokes);
        // The pen stops after 256 of the 700 bytes until resume is called, so the half-received
        // state can be checked.
        pen.pauseAfter = 256;
        startListening();

        pen.connect();
        Host.idleUntil("the transfer to start", () -> PenDocumentStorage.getInstance().size() == 1
                && PenDocumentStorage.getInstance().get(0).getStrokesCollection().getProgress() > 0);
        PenDocument document = PenDocumentStorage.getInstance().get(0);
        assertEquals(IStrokesCollection.Status.RECEIVING, document.getStrokesCollection().getStatus());
        // Progress is a whole percent: 256 * 100 / 700 = 25600 / 700 = 36 after truncation.
        assertEquals(256 * 100 / 700, document.getStrokesCollection().getProgress());
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification's number shows one document while it is being received.
        assertEquals(1, shadowOf(notifications).getNotification(1337).number);
        pen.resume();
        Host.idleUntil("the strokes", () -> document.getStrokesCollection().getStatus() == IStrokesCollection.Status.COMPLETE);

        assertEquals(PenDocument.Status.NEW, document.getStatus());
        assertEquals(IStrokesCollection.StrokeFormat.STF2, document.getStrokesCollection().getStrokeFormat());
        assertEquals(100, document.getStrokesCollection().getProgress());
        assertArrayEquals(strokes, document.getStrokesCollection().getBytes());
        // The pen deletes its strokes, the document is saved to SQLite, and the pen's status
        // reaches preferences. These waits cover each of these steps.
        Host.idleUntil("the pen to delete them", () -> pen.strokesDeleted);
        Host.idleUntil("the document to be saved", () -> PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().size() == 1);
        Host.idleUntil("the pen's info and status", () -> preferences.getString("milador_pen_battery", "").equals("87%"));
        assertEquals("2.1.7", preferences.getString("milador_pen_firmware", null));
        assertEquals(new PenSerial(pen.penId).toString(), preferences.getString("milador_pen_serial", null));

        // After switching off, the next connection sends encrypted strokes, which arrive as
        // ENCRYPTED_STF2.
        pen.switchOff();
        pen.encryption = true;
        pen.holdStrokes(strokes(300));
        assertEquals(IStrokesCollection.StrokeFormat.ENCRYPTED_STF2, receive(pen).getStrokesCollection().getStrokeFormat());

        pen.switchOff();
        // An empty stroke file gives two toasts. The wait catches the write failure, and the
        // assertion checks the empty-file toast shown with it.
        pen.holdStrokes(new byte[0]);
        pen.connect();
        Host.idleUntil("the failure toasts", () -> ShadowToast.showedToast("Writing strokes data to disk failed"));
        assertTrue(ShadowToast.showedToast("Strokes file is empty"));
    }

    @Test
    public void aDisconnectDuringTheTransferRemovesTheIncompleteDocument() throws Exception {
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").bonded();
        pen.holdStrokes(strokes(1000));
        // The pause holds the transfer at 256 of 1000 bytes, so the switch-off comes in
        // mid-transfer.
        pen.pauseAfter = 256;
        startListening();
        pen.connect();
        Host.idleUntil("the transfer to start", () -> PenDocumentStorage.getInstance().size() == 1);

        pen.switchOff();

        Host.idleUntil("the incomplete document to go", () -> PenDocumentStorage.getInstance().isEmpty());
        assertEquals(1000, pen.strokes().length); // still on the pen
    }

    @Test
    public void dp201PushBecomesAStoredPgcDocument() throws Exception {
        // dp201Mode is set as a DP-201 scan choice would set it, so the service treats the bonded
        // pen as a DP-201.
        preferences.edit().putBoolean("dp201Mode", true).commit();
        PenStandIn pen = PenStandIn.dp201("00:11:22:33:44:55", "DP-201 Pen").bonded();
        byte[] strokes = strokes(700);
        pen.holdStrokes(strokes);
        startListening();

        PenDocument document = receive(pen);
        // Waits for the session's end before checking the pen's connected and strokesDeleted
        // fields.
        pen.awaitDisconnect();
        assertFalse(pen.connected); // the app answered the disconnect

        assertEquals(IStrokesCollection.StrokeFormat.PGC, document.getStrokesCollection().getStrokeFormat());
        // DP-201 strokes are stored as PGC under the name strokes.pgc, with the pushed bytes
        // unchanged.
        assertEquals("strokes.pgc", document.getStrokesCollection().getName());
        assertArrayEquals(strokes, document.getStrokesCollection().getBytes());
        assertTrue(pen.strokesDeleted); // the app acknowledged the push once it had stored it
    }

    @Test
    public void aRecentLocationGoesWithTheDocument() throws Exception {
        // With enableGps on, the service attaches a location to the documents it stores.
        preferences.edit().putBoolean("enableGps", true).commit();
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").bonded();
        pen.holdStrokes(strokes(100));
        startListening();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(57.7);
        fix.setLongitude(11.97);
        // The fix is stamped with the current time on both clocks, making it as recent as possible
        // when the document arrives.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        receive(pen);

        // The location is read back from SQLite rather than from memory, so it must have been
        // saved with the document.
        Host.idleUntil("the document to be saved", () -> PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().size() == 1);
        Location stored = PenDocumentSQLiteOpenHelper.getInstance(Host.app()).getPenDocuments().get(0).getLocation();
        assertEquals(57.7, stored.getLatitude(), 1e-9);
        assertEquals(11.97, stored.getLongitude(), 1e-9);
    }

    /** A program using the pen library: records what its listeners are told. */
    private static class Client extends PenAccessListener implements SetPenNameListener, SetPenTimeListener,
            SetPenDisconnectTimeListener, SetPenNotifyMemThrshldListener, UpdatePenFirmwareListener {
        /**
         * Listener calls and the test's reads of this list may run on different threads, so the
         * list is synchronized.
         */
        final List<String> told = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by startLibrary after construction. The data listener uses it to cancel transfers.
         */
        PenManager manager;

        public void setPenNameFailed(Exception error) { told.add("name failed"); }
        public void setPenNameCompleted() { told.add("name set"); }
        public void setPenTimeFailed(Exception error) { told.add("time failed"); }
        public void setPenTimeCompleted() { told.add("time set"); }
        public void setPenDisconnectTimeFailed(Exception error) { told.add("disconnect time failed"); }
        public void setPenDisconnectTimeCompleted() { told.add("disconnect time set"); }
        public void setPenNotifyMemThrshldFailed(Exception error) { told.add("threshold failed"); }
        public void setPenNotifyMemThrshldCompleted() { told.add("threshold set"); }

        /**
         * Only a firmware write's outcome is recorded. Its progress and size are ignored.
         */
        public void fwWriteStarted(IPenData data) {
            data.addDataWriteListener(new IPenData.IPenDataWriteListener() {
                public void handleProgressChange(int progressPct) { }
                public void handleDataWriteCancelled() { }
                public void handleDataWriteFailure(Exception error) { told.add("firmware failed"); }
                public void handleDataWritten() { told.add("firmware written"); }
                public void handleDataSize(long dataSize) { }
            });
        }

        public void handleInfo(Info info) { told.add("info " + info.getFirmwareVersion()); }
        public void handleStatus(Status status) { told.add("status " + status.getBattery()); }
        public void handleSettings(Settings settings) { told.add("settings " + settings.getName()); }

        /**
         * Each strokes transfer is cancelled at its first progress report, so "strokes retrieved"
         * should never appear. A failing cancel is recorded instead of thrown.
         */
        public void handleData(IPenData data) {
            data.addDataListener(new IPenData.IPenDataListener() {
                public void handleDataRetrieved() { told.add("strokes retrieved"); }
                public void handleDataRetrievalCancelled() { told.add("retrieval cancelled"); }
                public void handleDataRetrievalFailure(Exception error) { told.add("retrieval failed"); }
                public void handleProgressChange(int progressPct) {
                    try {
                        manager.cancelDataRetrieval();
                    } catch (Exception e) {
                        told.add("cancel failed");
                    }
                }
                public void handleSizeHint(long sizeHint) { }
                public void handleDataDeleted() { }
            });
        }

        void await(String event) {
            // The label includes everything told so far, so a timeout message shows which answers
            // did arrive.
            Host.idleUntil(event + " " + told, () -> told.contains(event));
        }
    }

    private Client startLibrary(boolean dp201) {
        // No service runs here to request Bluetooth, so the adapter is enabled directly.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Client client = new Client();
        client.manager = new PenManager();
        managers.add(client.manager);
        // The second PenSettings argument chooses DP-201 handling, which
        // libraryCallsOnADp201AreNotSupported turns on.
        client.manager.start(Host.app(), client, new PenSettings(false, dp201));
        return client;
    }

    @Test
    public void libraryCallsReachTheLivePen2AndAnswerThroughTheirListeners() throws Exception {
        PenStandIn pen = PenStandIn.livePen2("00:07:CF:11:22:33", "LivePen2 A").bonded();
        PenStandIn dp201 = PenStandIn.dp201("00:11:22:33:44:55", "DP-201 Pen").bonded();
        Client client = startLibrary(false);
        // Bonded devices are split by kind: false lists the LivePen2 pens and true the DP-201
        // pens.
        assertEquals(List.of(pen.device), PenBTUtil.getPairedList(false));
        assertEquals(List.of(dp201.device), PenBTUtil.getPairedList(true));
        PenManager manager = client.manager;
        Host.idleUntil("the library to listen", PenStandIn::appListens);
        pen.connect();
        // The session is taken as started once the pen has been asked for info.json.
        Host.idleUntil("the session", () -> pen.requested.contains("info.json"));
        manager.getInfo(); // the session keeps its own first answers; these are the client's
        manager.getStatus();
        manager.getSettings();
        client.await("info 2.1.7");
        client.await("status 87");
        client.await("settings LivePen2 A");

        manager.setPenName("Anna's pen", Typeface.DEFAULT, client);
        client.await("name set");
        assertEquals("Anna's pen", pen.name);
        // Setting the name also writes display.bin, 69 * 2 = 138 bytes for this name.
        assertEquals(69 * 2, pen.files.get("display.bin").length);
        manager.setPenTime(1700000000L, client);
        client.await("time set");
        manager.setPenDisconnectTime(60, client);
        client.await("disconnect time set");
        manager.setPenNotifyMemThrshld(50, client);
        client.await("threshold set");
        // The three settings are checked together once all their listeners have answered.
        assertEquals(1700000000L, pen.time);
        assertEquals(60, pen.disconnectTime);
        assertEquals(50, pen.notifyMemThrshld);
        manager.setPenDisconnectTime(10, client);
        manager.setPenNotifyMemThrshld(-1, client);
        manager.setPenName("", Typeface.DEFAULT, client);
        manager.setPenTime(0, client);
        // No wait comes before this check, so all four refusals must be reported during the calls
        // themselves. containsAll ignores their order.
        assertTrue(client.told.containsAll(List.of("disconnect time failed", "threshold failed", "name failed", "time failed")));

        byte[] firmware = strokes(1500);
        manager.updatePenFirmware(firmware, client);
        client.await("firmware written");
        // The pen stores 20 bytes fewer than were sent: 1500 bytes in leaves 1480 in fw.bin.
        assertEquals(firmware.length - 20, pen.files.get("fw.bin").length);
        // A 10-byte image is reported as a failure through the same listener.
        manager.updatePenFirmware(new byte[10], client);
        client.await("firmware failed");

        manager.getSettings();
        // Reading the settings again shows that the pen kept the new name.
        client.await("settings Anna's pen");

        pen.holdStrokes(strokes(2000));
        // Holding strokes starts a transfer unasked, and Client cancels it at its first progress
        // report.
        client.await("retrieval cancelled");
        assertFalse(client.told.contains("strokes retrieved"));
        pen.battery = 55;
        manager.getStatus(); // the pen answers the next call
        client.await("status 55");

        pen.pauseAfter = 0; // the pen goes out of range while a setting waits behind a transfer
        pen.holdStrokes(strokes(500));
        // Two requests for strokes.stf2, the cancelled one and this one, mean the second transfer
        // has begun and is stalled at byte 0.
        Host.idleUntil("the transfer", () -> Collections.frequency(pen.requested, "strokes.stf2") == 2);
        // "time failed" was already recorded above, so without clearing the list the wait below
        // would pass at once.
        client.told.clear();
        manager.setPenTime(1700000001L, client);
        pen.switchOff();
        client.await("time failed");
    }

    @Test
    public void libraryCallsOnADp201AreNotSupported() throws Exception {
        Client client = startLibrary(true);
        Host.idleUntil("the library to listen", PenStandIn::appListens);
        // With DP-201 settings these calls throw at once instead of answering through a listener,
        // so no pen has to be set up.
        try {
            client.manager.setPenName("Anna's pen", Typeface.DEFAULT, client);
            fail();
        } catch (NotSupportedException expected) {
        }
        try {
            client.manager.getInfo();
            fail();
        } catch (NotSupportedException expected) {
        }
    }
}
