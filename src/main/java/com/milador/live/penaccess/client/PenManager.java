/*
 * Runs pen pairing and access as a chain of state objects, with itself as the shared
 * PairingContext. start stores the context, listener and settings, then starts the current state.
 * A state hands over control by calling moveToState, which picks the next state from the id and
 * the two settings flags and starts it with the same context and listener. The Bluetooth device
 * chosen by one state stays here for later states to use. Command calls are passed to whichever
 * state is current. stop halts that state and resets the chain to its first state.
 */
package com.milador.live.penaccess.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;

import com.milador.live.bluetooth.BluetoothHolder;
import com.milador.live.bluetooth.android.BluetoothProviderImpl;
import com.milador.live.pen.DefaultSettings;
import com.milador.live.pen.state.BondDeviceState;
import com.milador.live.pen.state.CheckBluetoothState;
import com.milador.live.pen.state.CheckBondedState;
import com.milador.live.pen.state.DiscoverDevicesState;
import com.milador.live.pen.state.EnableBluetoothState;
import com.milador.live.pen.state.PairingContext;
import com.milador.live.pen.state.PenAccessCommand;
import com.milador.live.pen.state.PenAccessSelector;
import com.milador.live.pen.state.RemoveBondState;
import com.milador.live.pen.state.StartBondedDiscoveryState;
import com.milador.live.penaccess.common.NotSupportedException;

import java.io.IOException;

public class PenManager implements PairingContext {

    /**
     * Starting state. stop puts a fresh instance back, so every start begins with the Bluetooth
     * check.
     */
    private PenAccessCommand _curState = new CheckBluetoothState();
    private boolean _scanForNewPen;
    private Context _context;
    private IPenAccessListener _listener;
    private ISettings _settings;
    private BluetoothDevice _device;
    private boolean _stopped;
    private boolean _autoDiscover;

    /**
     * Sets the Bluetooth provider on the shared BluetoothHolder instance before any state runs.
     */
    public PenManager() {
    	BluetoothHolder.getInstance().setProvider(new BluetoothProviderImpl());
    }
    
    public void start(Context context, IPenAccessListener listener) {
        start(context, listener, new DefaultSettings());
    }

    /**
     * start must come before any moveToState call, because new states are started with the context
     * and listener stored here. The two flags are read from settings once per start.
     */
    public void start(Context context, IPenAccessListener listener, ISettings settings) {
        _stopped = false;

        _context = context;
        _listener = listener;
        _settings = settings;

        _autoDiscover = settings.autoDiscover();
        _scanForNewPen = settings.scanForNewPen();

        _curState.start(_context, this, _listener);
    }

    /**
     * Synchronized together with moveToState, so a transition racing with stop finishes first or
     * is ignored once _stopped is set.
     */
    public synchronized void stop() {
        _stopped = true;
        _curState.stop();
        _curState = new CheckBluetoothState();
    }

    /**
     * Like the other command methods, this only forwards to the current state, and the state that
     * is active decides whether the command is supported.
     */
    public void getSettings() throws IOException, NotSupportedException {
        _curState.getSettings();
    }

    public void getStatus() throws IOException, NotSupportedException {
        _curState.getStatus();
    }

    public void getInfo() throws IOException, NotSupportedException {
        _curState.getInfo();
    }

    public void updatePenFirmware(byte[] firmwareUpdate, UpdatePenFirmwareListener listener) throws NotSupportedException, IOException {
        _curState.updateFirmware(firmwareUpdate, listener);
    }

    public void setPenName(String name, Typeface typeface, SetPenNameListener listener) throws NotSupportedException, IOException {
        _curState.setPenName(name, typeface, listener);
    }

    public void setPenTime(long time, SetPenTimeListener listener) throws NotSupportedException, IOException {
        _curState.setPenTime(time, listener);
    }

    public void setPenDisconnectTime(int disconnectionTimeout, SetPenDisconnectTimeListener listener) throws NotSupportedException, IOException {
        _curState.setDisconnectTime(disconnectionTimeout, listener);
    }

    public void setPenNotifyMemThrshld(int threshold, SetPenNotifyMemThrshldListener listener) throws NotSupportedException, IOException {
        _curState.setMemThreshold(threshold, listener);
    }

    /**
     * Both cancel methods call cancelOperation, so what gets cancelled depends on the current
     * state.
     */
    public void cancelDataRetrieval() throws IOException, NotSupportedException {
        _curState.cancelOperation();
    }

    public void cancelFirmwareUpdate() throws IOException, NotSupportedException {
        _curState.cancelOperation();
    }

    @Override
    public synchronized void moveToState(PairingContext.PairingState stateId) {
        // After stop, transitions requested by a state still running are dropped.
        if (!_stopped) {
            switch (stateId) {
                case EnableBluetooth: {
                    _curState = new EnableBluetoothState();
                    break;
                }
                case CheckForBonded: {
                    // With scanForNewPen false, CheckForBonded starts discovery of bonded devices;
                    // with it true, it goes straight to a full device scan.
                    if (!_scanForNewPen) {
                        _curState = new StartBondedDiscoveryState(_settings);                                        
                    } else {
                        _curState = new DiscoverDevicesState(_settings);
                    }
                    break;
                }
                case DiscoverBonded: {
                    _curState = new CheckBondedState(_settings);
                    break;
                }
                case DiscoverDevices: {
                    // A scan runs if either scanForNewPen or autoDiscover is set. Otherwise
                    // control goes to PenAccessSelector, the same state used for Server.
                    if (_scanForNewPen || _autoDiscover) {
                        _curState = new DiscoverDevicesState(_settings);
                    } else {
                        _curState = new PenAccessSelector(_settings);
                    }
                    break;
                }
                case Bond: {
                    _curState = new BondDeviceState(_settings);
                    break;
                }
                case Unbond: {
                    _curState = new RemoveBondState();
                    break;
                }
                case Server: {
                    _curState = new PenAccessSelector(_settings);
                    break;
                }
            }
            // An id without a case leaves the state unchanged, and start is called on it again.
            _curState.start(_context, this, _listener);
        }
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        _device = device;
    }

    @Override
    public BluetoothDevice getDevice() {
        return _device;
    }
}
