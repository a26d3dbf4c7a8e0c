/*
 * Runs a Bluetooth server that accepts one pen at a time on a worker thread, hands each accepted
 * connection's streams to the PenConnection, and closes them when connect returns or fails before
 * accepting again. It also recovers from Bluetooth being switched off. The state receiver sets
 * bluetoothOff and closes the server, so the loop ends. A restart receiver, or an immediate check,
 * then posts startListening through the Handler once Bluetooth is on. setContext must be called
 * before startListening or stop. Each cycle creates a fresh server on a new thread.
 */
package com.milador.live.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.milador.live.bluetooth.BluetoothApi;
import com.milador.live.bluetooth.BluetoothHolder;
import com.milador.live.penaccess.client.IPenAccessListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ConnectionWorker implements Runnable {

   /**
    * Stream with messages from the smartpen.
    */
   InputStream input;

   /**
    * Stream for sending commands to the smartpen
    */
   OutputStream output;

   private IPenAccessListener listener;

   private PenConnection penConnection;

   private BluetoothApi.BluetoothServer server;

   private UUID uuid;

   private String serviceName;

   private Handler handler;

   private Context context;

   /**
    * Written by the state receiver, a failed listen and the restart path, and read by the worker
    * loop on another thread, hence volatile; true ends the loop and leads to the restart path.
    */
   private volatile boolean bluetoothOff;

   /**
    * Set only by stop() and never cleared, so a stopped worker does not restart even when
    * Bluetooth comes back on.
    */
   private volatile boolean stopped;

   /**
    * Reset each iteration and set only after accept returns, so handleDisconnected is only called
    * for a session that actually began.
    */
   private boolean connected;

   private BroadcastReceiver stateReceiver;

   private BroadcastReceiver restartReceiver;

   public ConnectionWorker(IPenAccessListener listener, PenConnection pc,
               UUID uuid, String serviceName) {
      this.listener = listener;
      this.penConnection = pc;
      this.uuid = uuid;
      this.serviceName = serviceName;
      // The no-argument Handler binds to the constructing thread's Looper, so the constructor must
      // run on a thread that has one; every restart of startListening is posted to that thread.
      this.handler = new Handler();
   }

   public void setContext(Context context) {
      this.context = context;
   }

   /**
    * Called again on each restart, so the one stateReceiver instance is re-registered after it
    * unregistered itself, and every call starts a new worker thread.
    */
   public synchronized void startListening() {
      if (stateReceiver == null) {
         stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Defaulting to STATE_ON means an intent without the state extra is ignored.
               int value = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
               if (value == BluetoothAdapter.STATE_OFF) {
                  // The receiver unregisters itself, so it fires once per startListening. Closing
                  // the server makes a blocked accept() throw, which lets the loop see
                  // bluetoothOff, set first, and exit.
                  context.unregisterReceiver(this);
                  ConnectionWorker.this.bluetoothOff = true;
                  try {
                     server.close();
                  } catch (Exception e) {
                  }
               }
            }
         };
      }

      final IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      context.registerReceiver(stateReceiver, filter);

      new Thread(ConnectionWorker.this).start();
   }

   /**
    * stopped is set first so that when the closes below make accept or the streams throw, the loop
    * sees it and exits. unregisterReceiver throws IllegalArgumentException for a receiver that is
    * not registered, such as one that already unregistered itself, and those exceptions are
    * ignored. Being synchronized, this does not interleave with the loop's cleanup block.
    */
   public synchronized void stop() {
      stopped = true;
      try {
         context.unregisterReceiver(stateReceiver);
      } catch (Exception e) {
      }
      try {
         context.unregisterReceiver(restartReceiver);
      } catch (Exception e) {
      }
      try {
         output.close();
         output = null;
      } catch (Exception e) {
      }
      try {
         input.close();
         input = null;
      } catch (Exception e) {
      }
      try {
         server.close();
      } catch (Exception e) {
      }
   }

   @Override
   public void run() {
      try {
         // If this fails, server stays as before and the loop does not run, since bluetoothOff is
         // set.
         server = BluetoothHolder.getInstance().getBluetooth().listen(uuid, serviceName);
      } catch (Exception e) {
         // No server to accept on, as when Bluetooth is off: listen again once it is on.
         bluetoothOff = true;
      }
      while (!stopped && !bluetoothOff) {
         BluetoothDevice remoteDevice = null;
         BluetoothApi.BluetoothConnection con = null;
         // Cleared each pass so cleanup and stop only touch the streams of the current connection.
         input = null;
         output = null;
         connected = false;
         try {
            try {
               listener.handleWaitingForConnect();
               listener.log("Accepting bluetooth connections...");
               // Blocks until a pen connects or the server is closed by stop or the state
               // receiver, which makes it throw.
               con = server.accept();
               remoteDevice = con.getRemoteDevice();
               connected = true;
               listener.handleConnected(remoteDevice);
               listener.log("Accepted!!");
               input = con.openInputStream();
               output = con.openOutputStream();
               penConnection.connect(listener,input, output);
            } catch (Exception e) {
               if (stopped) {
                  // stopped normally, so don't print anything,
               }
            }
         } finally {
            /*
             * If we're here because of disconnect, cleanup.
             */
            synchronized (this) {
               // When accept or opening a stream failed, these fields are null; the resulting
               // NullPointerException is swallowed, so each close is independent.
               try {
                  output.close();
                  output = null;
               } catch (Exception e) {
               }
               try {
                  input.close();
                  input = null;
               } catch (Exception e) {
               }
               try {
                  con.close();
               } catch (Exception e) {
               }
            }
         }
         if (connected) {
            listener.handleDisconnected(remoteDevice);
         }
      }
      // Reached with bluetoothOff only when Bluetooth went off or listen failed; a plain stop
      // never restarts.
      if (!stopped && bluetoothOff) {
         registerRestartReceiver();
      }
   }

   /**
    * Runs on the worker thread as it ends; either path brings startListening back on the Handler's
    * thread with bluetoothOff cleared.
    */
   private void registerRestartReceiver() {
      if (restartReceiver == null) {
         restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Defaulting to STATE_OFF means an intent without the state extra does not trigger
               // a restart.
               int value = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
               if (value == BluetoothAdapter.STATE_ON) {
                  context.unregisterReceiver(this);
                  ConnectionWorker.this.bluetoothOff = false;
                  ConnectionWorker.this.handler.post(new Runnable() {
                     public void run() {
                        ConnectionWorker.this.startListening();
                     }
                  });
               }
            }
         };
      }

      final IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      /*
       * If bluetooth is already on again, restart listening right away instead of
       * waiting for a state change broadcast.
       */
      if (BluetoothHolder.getInstance().getBluetooth().isEnabled()) {
         // Cleared before posting so the new worker's loop runs once startListening starts it.
         bluetoothOff = false;
         this.handler.post(new Runnable() {
            public void run() {
               ConnectionWorker.this.startListening();
            }
         });
      }
      else {
         context.registerReceiver(restartReceiver, filter);
      }

   }
}
