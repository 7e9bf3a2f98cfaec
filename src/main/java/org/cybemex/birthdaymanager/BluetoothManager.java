/*
 * Keeps at most one worker thread running, either accepting, connecting or connected, and tracks
 * the link in a state field guarded by this object's monitor. listenStart and connect cancel any
 * worker and start a new one. The accept or connect thread then calls connected under the same
 * monitor, which starts the reading thread. Each state change and event is posted to the handler,
 * so listeners run on the handler's thread. Failure reports check the state first, so a link that
 * was stopped on purpose is not reported as failed or lost.
 */
package org.cybemex.birthdaymanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * Bluetooth link of the transfer in SettingActivity. The receiver listens and the sender connects
 * to it; then serialized BirthdayItems pass over the RFCOMM socket. Reports go to the handler:
 * what 1 state (arg1), 2 item read (obj), 3 item written, 4 peer name ("device_name"),
 * 5 connecting failed, 6 connection lost.
 */
public class BluetoothManager {
    // Both sides use the same service record.
    private static final String NAME = "BirthdayManager";
    /**
     * Must match on both devices; otherwise the sender's service lookup finds no listener.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("97101924-0bb2-47ee-8fd3-68480c21704b");

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    /**
     * Package-visible so other code can compare them with the arg1 of state messages.
     */
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Read and written only while holding this object's monitor, including by the worker threads.
     */
    private int state;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public BluetoothManager(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        this.state = STATE_NONE;
    }

    /**
     * Posts message 1 with the new state in arg1 and -1 in arg2.
     */
    private synchronized void setState(int state) {
        this.state = state;
        this.handler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return this.state;
    }

    /**
     * Receiver side: waits for one peer to connect.
     */
    public synchronized void listenStart() {
        // Closing the old workers' sockets makes their blocked accept, connect or read throw,
        // which ends those threads.
        cancelThreads();
        this.acceptThread = new AcceptThread();
        this.acceptThread.start();
        // The accept thread checks the state under this monitor, so even an accept that finishes
        // at once waits here and then sees STATE_LISTEN.
        setState(STATE_LISTEN);
    }

    /**
     * Sender side: connects to the device, insecurely unless secure is true.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        this.connectThread = new ConnectThread(device, secure);
        this.connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * The state message is sent before the reading starts, so the handler sees the link up before
     * any item.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cleared without cancel, because its socket is now the live link.
        this.connectThread = null;
        if (this.acceptThread != null) {
            // Closing the server socket stops a second peer from being accepted.
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        this.connectedThread = new ConnectedThread(socket);

        Message msg = this.handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        this.handler.sendMessage(msg);

        setState(STATE_CONNECTED);
        this.connectedThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Not synchronized itself; each caller shown holds the monitor.
     */
    private void cancelThreads() {
        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
    }

    /**
     * Sends one item; dropped unless connected. Written from the caller's thread.
     */
    public void writeObject(BirthdayItem item) {
        ConnectedThread thread;
        synchronized (this) {
            if (this.state != STATE_CONNECTED) {
                return;
            }
            thread = this.connectedThread;
        }
        // The write runs outside the monitor, so a slow write does not block state changes. If
        // stop closed the socket meanwhile, the write fails and connectionLost finds the state no
        // longer connected, so nothing is reported.
        thread.write(item);
    }

    // A stop() in between has already set the state, so it is not reported as a failure.
    private synchronized void connectionFailed() {
        if (this.state == STATE_CONNECTING) {
            this.handler.obtainMessage(5).sendToTarget();
            setState(STATE_NONE);
        }
    }

    /**
     * Both the reader and a failing writer can arrive here, but only the first one reports, since
     * the state then becomes STATE_NONE.
     */
    private synchronized void connectionLost() {
        if (this.state == STATE_CONNECTED) {
            this.handler.obtainMessage(6).sendToTarget();
            setState(STATE_NONE);
        }
    }

    private class AcceptThread extends Thread {
        /**
         * Volatile because cancel runs on another thread than run.
         */
        private volatile BluetoothServerSocket serverSocket;

        @Override
        public void run() {
            BluetoothSocket socket;
            try {
                this.serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(NAME, SERVICE_UUID);
                socket = this.serverSocket.accept();
            } catch (IOException e) {
                // Failure or a close by cancel ends the thread silently.
                return;
            }
            synchronized (BluetoothManager.this) {
                // A stop or connect after the accept changed the state, so the new socket is
                // dropped.
                if (state != STATE_LISTEN) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                    return;
                }
                connected(socket, socket.getRemoteDevice());
            }
        }

        void cancel() {
            try {
                if (this.serverSocket != null) {
                    this.serverSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            try {
                if (this.secure) {
                    this.socket = this.device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                } else {
                    this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                }
                this.socket.connect();
            } catch (IOException e) {
                // connectionFailed reports only while still connecting, so a cancel by stop or
                // listenStart stays silent.
                cancel();
                connectionFailed();
                return;
            }
            synchronized (BluetoothManager.this) {
                // Cancelled after the connect succeeded, so the socket is closed instead of used.
                if (state != STATE_CONNECTING) {
                    cancel();
                    return;
                }
                connected(this.socket, this.device);
            }
        }

        void cancel() {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private ObjectOutputStream out;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                // The constructor blocks until the peer's stream header arrives, which comes with
                // the peer's first item.
                ObjectInputStream in = new ObjectInputStream(this.socket.getInputStream());
                // Ends only by an exception, such as the peer closing or cancel closing the
                // socket.
                while (true) {
                    BirthdayItem item = (BirthdayItem) in.readObject();
                    handler.obtainMessage(2, item).sendToTarget();
                }
            } catch (IOException | ClassNotFoundException e) {
                connectionLost();
            }
        }

        // The stream header goes out with the first item, from the writing thread.
        synchronized void write(BirthdayItem item) {
            try {
                // Created lazily, so the header and the first item are sent together.
                if (this.out == null) {
                    this.out = new ObjectOutputStream(this.socket.getOutputStream());
                }
                this.out.writeObject(item);
                this.out.flush();
                // Message 3 is posted only after flush returns.
                handler.obtainMessage(3, item).sendToTarget();
            } catch (IOException e) {
                connectionLost();
            }
        }

        void cancel() {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
    }
}
