/*
 * Runs as a bound Android service that links a Bluetooth pen to the document storage and the
 * sending queue. onCreate loads the shared PenDocumentStorage, starts a PenDocumentSendQueue over
 * it, and shows an ongoing notification. When a Bluetooth adapter exists, it also starts the pen
 * manager with a DefaultPenAccessListener. That listener turns each pen transfer into a
 * PenDocument that is added and saved on the main thread, filled as data arrives, saved again when
 * done, and removed if the pen disconnects mid-transfer. Pen details go to default shared
 * preferences, and one bound client is told of changes through main-thread posts.
 */
package com.milador.liveforms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.live.penaccess.client.BluetoothPairedDeviceList;
import com.milador.live.penaccess.client.IPenData;
import com.milador.live.penaccess.client.PenManager;
import com.milador.live.penaccess.common.NotSupportedException;
import com.milador.live.penaccess.responseobjects.Info;
import com.milador.live.penaccess.responseobjects.Settings;
import com.milador.live.penaccess.responseobjects.Status;
import com.milador.liveforms.milador.MiladorStrokesCollection;
import com.milador.liveforms.milador.PenAccessListener;
import com.milador.liveforms.milador.PenSettings;
import com.milador.liveforms.formidableconnection.FormidableConnection;

import java.io.IOException;

public class PenPusherService extends Service implements IPenManagerListener {
    private static final String TAG = "PenPusherService";

    /**
     * Fixed id, so setupNotification and updateNotification replace the same ongoing notification
     * instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 1337;

    private final IBinder binder = new PenPusherBinder();
    /**
     * Same object as PenDocumentStorage.getInstance(), set in onCreate before anything else uses
     * it.
     */
    private PenDocumentStorage penDocuments;

    private GPSReceiver gpsReceiver;
    private PenManager penManager; // Our Milador penmanager
    public IPenManager xmsPenManager; // own implementation of IPenManager.

    private PenDocumentSendQueue sendQueue;
    private FormidableConnection formidableConnection;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set when handleNotification sends the info and status requests, and cleared by handleInfo or
     * a new connection, so at most one request pair goes out per connection.
     */
    private Boolean waitingForInfo = false;
    /**
     * Info from the connected pen; while it is non-null no further requests are sent, until
     * handleConnected clears it.
     */
    private Info lastInfo = null;
    /**
     * The one bound client, or null when none is set. Posted runnables read it when they run, not
     * when they were posted.
     */
    private IPenPusherServiceListener serviceListener;

    public PenPusherService() {
    }

    /**
     * Binder giving clients direct access to this service instance.
     */
    public class PenPusherBinder extends Binder {
        public PenPusherService getService() {
            // Return this instance of PenPusherService so clients can call public
            // methods
            return PenPusherService.this;
        }
    }

    /**
     * Order matters: the storage must exist before its listener and the send queue, and the
     * notification builder must exist before pen data can call updateNotification.
     */
    @Override
    public void onCreate() {

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            Log.i(TAG, String.format("Starting %s version %s (%d)", getString(R.string.app_name), versionName, versionCode));
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read application version", ex);
        }

        Log.i(TAG, String.format("Thread is %s (%s)", Thread.currentThread().getName(), Thread.currentThread().getId()));
        FormidableConnection.init();
        formidableConnection = FormidableConnection.getInstance();
        penDocuments = PenDocumentStorage.getInstance();

        // Each add, delete and save reported by the storage becomes a main-thread
        // notifyPenDocumentsChanged. Replaced events are ignored because the merge removes the old
        // document right after, which raises a delete.
        penDocuments.addPenDocumentStorageChangeListener(new PenDocumentStorageChangeListener() {
            @Override
            public void onPenDocumentDeleted(PenDocument penDocument) {
                Log.i(TAG, "PenDocument deleted: "+penDocument);
                notifyServiceListener();
            }

            @Override
            public void onPenDocumentAdded(PenDocument penDocument) {
                notifyServiceListener();
            }

            @Override
            public void onPenDocumentSaved(PenDocument penDocument) {
                notifyServiceListener();
            }

            @Override
            public void onPenDocumentReplaced(PenDocument penDocument, PenDocument newPenDocument) {

            }
        });

        setupNotification();
        gpsReceiver = new GPSReceiver();

        sendQueue = new PenDocumentSendQueue(penDocuments, formidableConnection);
        // Passes the listener as it is now; setPenPusherServiceListener keeps the queue in step
        // later.
        sendQueue.setServiceListener(serviceListener);
        sendQueue.start();

        // Make sure we have a bluetooth adapter
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter penManager stays null, so startScanningForPens only shows a toast and
        // onDestroy skips stopping it.
        if (btAdapter == null) {
            Log.w(TAG, "No bluetooth adapter!");
            Toast.makeText(getApplicationContext(), R.string.no_bluetooth_adapter, Toast.LENGTH_LONG).show();
        } else {
            if (!btAdapter.isEnabled()) {
                // This will open a device dialog asking user permission for BT.
                Intent dialogIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialogIntent);
            }
            // The pen manager starts without waiting for the user's answer to the enable request.
            setupMilador();
            notifyServiceListener();
        }
    }

    /**
     * Starts the manager with the stored DP201 preference; the first PenSettings argument is false
     * here and true in startScanningForPens.
     */
    private void setupMilador() {
        penManager = new PenManager();
        penManager.start(this, new DefaultPenAccessListener(), new PenSettings(false, getDP201Mode()));
    }

    /**
     * Builds the ongoing notification that opens MainActivity; the builder is kept so
     * updateNotification can rebuild it with a count.
     */
    private void setupNotification() {
        notificationBuilder = new NotificationCompat.Builder(this);
        String title = getResources().getString(R.string.app_name);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(title);    // Display this briefly on top
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(getString(R.string.click_to_open));


        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The number shown is the size of the whole storage, not only new documents; it relies on the
     * builder made in setupNotification.
     */
    private void updateNotification(PenDocument pd) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder.setNumber(penDocuments.size());
        notificationBuilder.setTicker(getString(R.string.incoming_pen_data));
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // If the process is killed, the system does not recreate the service on its own; it waits
        // until a client starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Stops both pen managers and the send queue, cancels all of the app's notifications, then
     * ends the whole process, so static state such as the storage singleton is rebuilt on the next
     * start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (penManager != null)
            penManager.stop();
        if (xmsPenManager != null)
            xmsPenManager.stop();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        sendQueue.stop();
        System.exit(0);
    }

    public IPenManager getPenManager() {
        // Returns xmsPenManager, not the Milador penManager used for scanning.
        return xmsPenManager;
    }

    public void startScanningForPens(boolean dp201) {
        Log.i(TAG, "Starting scanning for pen of type "+(dp201 ? "DP201" : "LivePen2"));
        // Restarts the Milador manager with the given pen type. The stored DP201 preference is not
        // consulted here. Without a Bluetooth adapter there is no manager.
        if (penManager == null) {
            Toast.makeText(getApplicationContext(), R.string.no_bluetooth_adapter, Toast.LENGTH_LONG).show();
            return;
        }
        penManager.stop();
        penManager.start(this, new DefaultPenAccessListener(), new PenSettings(true, dp201));
    }

    /**
     * Reads the dp201Mode preference, false when it was never set.
     */
    public boolean getDP201Mode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dp201Mode", false);
    }

    public void setDP201Mode(boolean DP201Mode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PenPusherService.this);
        // Only stored. The running pen manager keeps its mode until setupMilador or
        // startScanningForPens runs again.
        prefs.edit().putBoolean("dp201Mode", DP201Mode).apply();
    }

    /**
     * Pen manager messages become toasts on the bound client and are dropped when none is set.
     */
    @Override
    public void handleMessage(String msg) {
        showMsg(msg);
    }

    /**
     * Passes the chosen device back to the list the pen manager offered.
     */
    @Override
    public void chooseDevice(BluetoothDeviceList bluetoothDeviceList, BluetoothDevice bluetoothDevice) {
        bluetoothDeviceList.chooseDevice(bluetoothDevice);
    }

    public PenDocumentStorage getPenDocuments(){
        return penDocuments;
    }

    /**
     * Keeps the service and the send queue on the same listener; passing null detaches both.
     */
    public void setPenPusherServiceListener(IPenPusherServiceListener serviceListener) {
        Log.d(TAG, "setPenPusherServiceListener");
        this.serviceListener = serviceListener;
        sendQueue.setServiceListener(serviceListener);
    }

    /**
     * Drops the listener if it is still this one, as when its activity is destroyed.
     */
    public void removePenPusherServiceListener(IPenPusherServiceListener serviceListener) {
        if (this.serviceListener == serviceListener)
            setPenPusherServiceListener(null);
    }

    public void onStrokesReceiveError(final Throwable e) {
        Log.w(TAG, "Receiving of MiladorStrokesCollection failed. "+e.getMessage());
        // Called on the pen's connection thread, which has no Looper; toasts need the main one.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Notifies serviceListener, if there is one, on the main thread.
     */
    private void notifyServiceListener() {
        // Each call posts to the main looper, so notifications run in the order posted and after
        // storage changes posted earlier the same way.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run() {
                if (serviceListener != null) {
                    serviceListener.notifyPenDocumentsChanged();
                }
            }
        });
    }

    /**
     * Called on the caller's thread, unlike notifyServiceListener, which posts to the main thread.
     */
    private void showMsg(final String msg) {
        if (serviceListener != null)
            serviceListener.showToast(msg);
    }

    /**
     * Receives pen manager callbacks and ties them to the storage, the preferences and the bound
     * client.
     */
    private class DefaultPenAccessListener extends PenAccessListener {
        private static final String TAG = "DefaultPenAccessListener";
        /**
         * Document whose transfer is under way; set in handleData and cleared when retrieval ends
         * or the pen disconnects. Only a transfer still running at disconnect is removed.
         */
        private PenDocument currentlyReceivingPenDocument;

        /**
         * Discovery and device-choice events go straight to the bound client, if any, on the
         * callback's own thread.
         */
        @Override
        public void handleDiscoveryStarted() {
            Log.i(TAG, "handleDiscoveryStarted");
            if (serviceListener != null)
                PenPusherService.this.serviceListener.handleDiscoveryStarted();
        }

        @Override
        public void handleDiscoveryEnded(boolean found) {
            Log.i(TAG, "handleDiscoveryEnded: " + Boolean.toString(found));
            if (serviceListener != null)
                PenPusherService.this.serviceListener.handleDiscoveryEnded(found);

        }

        @Override
        public void handleChooseDevice(final BluetoothDeviceList bluetoothDeviceList) {
            Log.d(TAG, "handleChooseDevice");
            if (serviceListener != null)
                PenPusherService.this.serviceListener.handleChooseDevice(bluetoothDeviceList);
        }

        /**
         * Only logs the paired device names.
         */
        @Override
        public void handlePairedDevices(BluetoothPairedDeviceList pairedDevices) {
            Log.d(TAG, "handlePairedDevices:");
            for (BluetoothDevice device : pairedDevices.getDevices()) {
                Log.d(TAG, device.getName());
            }
        }

        /**
         * Creates a PenDocument for the given strokes collection, with status NEW and the most
         * recent GPS location.
         *
         * @param miladorStrokesCollection MiladorStrokesCollection from Milador pen
         */
        private PenDocument createPenDocument(MiladorStrokesCollection miladorStrokesCollection) {
            final PenDocument penDocument = new PenDocument(miladorStrokesCollection);
            penDocument.setStatus(PenDocument.Status.NEW);
            penDocument.setLocation(gpsReceiver.getRecentLocation());
            return penDocument;
        }

        /**
         * Creates the document before any data arrives, so the client can show progress. The add,
         * sort and first save are posted to the main thread, matching the other storage changes in
         * this listener. The first save writes nothing unless the new collection already reports
         * COMPLETE.
         */
        @Override
        public void handleData(final IPenData aPenData) {
            Log.i(TAG, "handleData: Receiving strokes from pen");
            final MiladorStrokesCollection strokesFile = new MiladorStrokesCollection();
            final PenDocument penDocument = createPenDocument(strokesFile);
            // Marks the transfer as running for handleDisconnected.
            currentlyReceivingPenDocument = penDocument;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    penDocuments.add(penDocument);
                    updateNotification(penDocument);
                    // Sorted after the add, so the new document takes its place in reverse natural
                    // order.
                    penDocuments.sort();
                    Log.i(TAG, "Persisting pen document: "+penDocument);
                    penDocuments.save(penDocument);
                }
            });

            // The callbacks below update the same collection object that the stored document
            // holds.
            aPenData.addDataListener(new IPenData.IPenDataListener() {
                @Override
                public void handleSizeHint(long aSizeHint) {
                    //Called as soon as size is known
                    System.out.println("handleSizeHint: " + aSizeHint);

                }

                @Override
                public void handleProgressChange(int aProgress) {
                    // Each progress step updates the collection and posts a client refresh.
                    Log.d(TAG, "handleProgressChange: " + aProgress);
                    strokesFile.setProgress(aProgress);
                    notifyServiceListener();
                }

                @Override
                public void handleDataRetrieved() {
                    // Cleared first, so a disconnect after this point no longer removes the
                    // document, even if the steps below fail.
                    currentlyReceivingPenDocument = null;
                    Log.d(TAG, "handleDataRetrieved");
                    try {
                        // An empty stream is closed and turned into an IOException, so it goes
                        // through the same handling as a read failure.
                        if (aPenData.getData().available() == 0) {
                            Log.e(TAG, "Empty strokes file received from pen. Can't continue");
                            aPenData.getData().close();
                            throw new IOException("Strokes file is empty");
                        }
                        // deleteData runs only after setData has returned, so if setData throws,
                        // the strokes stay on the pen.
                        strokesFile.setData(aPenData);
                        strokesFile.setProgress(100);

                        try {
                            // delete strokes from pen
                            aPenData.deleteData();
                        } catch (Exception ex) {
                            Log.e(TAG, "Delete strokes from pen failed", ex);
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        // This post queues behind the earlier add runnable on the same looper, so
                        // the document is already in the list when it is saved again.
                        handler.post(new Runnable() {
                            public void run() {
                                penDocuments.save(penDocument);
                                notifyServiceListener();
                            }
                        });
                    } catch (IOException e) {
                        Log.e(TAG, "Receiving strokes from pen failed", e);
                        // Shows the exception message as a toast; then progress drops to 0 and a
                        // second toast follows. The document stays in the storage, since the
                        // disconnect path no longer sees it.
                        onStrokesReceiveError(e);

                        strokesFile.setProgress(0);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(),"Writing strokes data to disk failed", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void handleDataDeleted() {
                    Log.e(TAG, "Deleted strokes from pen, PenId:" + aPenData.getPenId() );
                }

                @Override
                public void handleDataRetrievalCancelled() {
                    System.out.println("handleDataRetrievalCancelled PenId: " + aPenData.getPenId());
                }

                @Override
                public void handleDataRetrievalFailure(Exception aException) {
                    System.out.println("handleDataRetrievalFailure reason: " + aException.toString());
                }
            });

        }

        /**
         * Stores the pen's name from its settings.
         */
        @Override
        public void handleSettings(Settings settings) {
            Log.d(TAG, "handleSettings: " + settings);
            setPreference("milador_pen_name", settings.getName());
        }

        @Override
        public void handleInfo(Info info) {
            Log.d(TAG, "handleInfo: " + info);
            setPreference("milador_pen_firmware", info.getFirmwareVersion());
            setPreference("milador_pen_serial", info.getPenSerial());

            // We now have everything we need.
            lastInfo = info;
            waitingForInfo = false;
        }


        /**
         * apply updates the in-memory values at once and writes to disk in the background.
         */
        private void setPreference(String name, String value) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(name, value).apply();
        }

        private String getPreference(String name, String defaultValue) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            return prefs.getString(name, defaultValue);
        }

        /**
         * Only the first notification after a connection sends requests, and only while no request
         * is pending and no info has arrived.
         */
        @Override
        public void handleNotification(com.milador.live.penaccess.responseobjects.Notification notification) {
            Log.d(TAG, "handleNotification: " + notification);

            if (!waitingForInfo && lastInfo == null) {
                // Request information if we have no connected Pen data
                waitingForInfo = true;
                requestMiladorPenInfo();
                requestMiladorPenStatus();
            }
        }

        /**
         * Stores the new pen's name and address and blanks firmware, serial and battery until
         * handleInfo and handleStatus fill them again. It also resets the request state, so the
         * next notification asks again.
         */
        @Override
        public void handleConnected(BluetoothDevice pen) {
            Log.d(TAG, "handleConnected");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String previouslyConnectedPenName = prefs.getString("milador_pen_name", "");
            setPreference("milador_pen_name", pen.getName());
            // Clear other pen info for now
            setPreference("milador_pen_firmware", "");
            setPreference("milador_pen_serial", "");
            setPreference("milador_pen_address", pen.getAddress());
            setPreference("milador_pen_battery", "");
            waitingForInfo = false;
            lastInfo = null;
            super.handleConnected(pen);
        }

        /**
         * Runs on the main thread, after the posted add, so the in-progress document is in the
         * list when it is removed; removal deletes its files and database row and tells listeners.
         */
        @Override
        public void handleDisconnected(final BluetoothDevice pen) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if(currentlyReceivingPenDocument != null){
                        Log.w(TAG, "Pen '"+pen.getName()+"' disconnected while transferring data. Removing incomplete document '"+ currentlyReceivingPenDocument +"'");
                        PenDocumentStorage.getInstance().remove(currentlyReceivingPenDocument);
                        currentlyReceivingPenDocument = null;
                    }
                }
            });
        }

        @Override
        public void handleStatus(Status status) {
            Log.d(TAG, "handleStatus: " + status);
            // Stored as a percentage string: a battery value of 85 becomes "85%".
            setPreference("milador_pen_battery", String.valueOf(status.getBattery()) + "%");
        }

        /**
         * Requesting Pen status from Pen. The Pen will then respond with the current status of the pen.
         */
        private void requestMiladorPenStatus() {
            Log.i(TAG, "Requesting pen status");
            try {
                // Failures are only printed, and waitingForInfo stays true, so nothing is
                // requested again until the next connection.
                penManager.getStatus();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NotSupportedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Requesting Pen info from Pen. The Pen will then respond with the properties of the pen.
         */
        private void requestMiladorPenInfo() {
            Log.i(TAG, "Requesting pen info");
            try {
                // Same failure handling as requestMiladorPenStatus; the reply arrives later
                // through handleInfo.
                penManager.getInfo();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NotSupportedException e) {
                e.printStackTrace();
            }
        }
    }
}
