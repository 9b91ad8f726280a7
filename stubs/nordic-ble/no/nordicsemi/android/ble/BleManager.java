// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Connects to one device and runs its GATT requests one at a time, in the order they were
 * enqueued; requests enqueued from BleManagerGattCallback.initialize() run before the device is
 * reported ready. All callbacks arrive on the main thread.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Request> queue = new LinkedList<>();
    private final LinkedList<Request> initQueue = new LinkedList<>();
    private final Map<BluetoothGattCharacteristic, ValueChangedCallback> valueCallbacks = new HashMap<>();
    protected E mCallbacks;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private boolean connected;
    private boolean connecting;
    private boolean initializing;
    private boolean ready;
    private Request current;
    private ConnectRequest connectRequest;
    private int connectAttempts;

    public BleManager(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setGattCallbacks(@NonNull E callbacks) {
        mCallbacks = callbacks;
    }

    @NonNull
    protected abstract BleManagerGattCallback getGattCallback();

    public boolean isConnected() {
        return connected;
    }

    @Nullable
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @NonNull
    public final ConnectRequest connect(@NonNull BluetoothDevice device) {
        return new ConnectRequest(this, device);
    }

    @NonNull
    public final DisconnectRequest disconnect() {
        return new DisconnectRequest(this);
    }

    @NonNull
    protected final WriteRequest writeCharacteristic(@Nullable BluetoothGattCharacteristic characteristic, @Nullable Data data) {
        return new WriteRequest(this, Request.Type.WRITE, characteristic, data != null ? data.getValue() : null);
    }

    @NonNull
    protected final ReadRequest readCharacteristic(@Nullable BluetoothGattCharacteristic characteristic) {
        return new ReadRequest(this, characteristic);
    }

    @NonNull
    protected final MtuRequest requestMtu(int mtu) {
        return new MtuRequest(this, mtu);
    }

    @NonNull
    protected final WriteRequest enableNotifications(@Nullable BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(this, Request.Type.ENABLE_NOTIFICATIONS, characteristic,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @NonNull
    protected final ValueChangedCallback setNotificationCallback(@Nullable BluetoothGattCharacteristic characteristic) {
        ValueChangedCallback callback = new ValueChangedCallback();
        if (characteristic != null) valueCallbacks.put(characteristic, callback);
        return callback;
    }

    @NonNull
    protected Request refreshDeviceCache() {
        return new Request(this, Request.Type.REFRESH_CACHE, null);
    }

    // ---- queue ----

    void enqueue(@NonNull Request request) {
        Runnable add = () -> {
            if (initializing && request.type != Request.Type.CONNECT) initQueue.add(request);
            else queue.add(request);
            next();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) add.run();
        else handler.post(add);
    }

    private void next() {
        if (current != null || connecting) return;
        Request request = initializing ? initQueue.poll() : null;
        if (request == null && initializing) {
            // initialization done
            initializing = false;
            ready = true;
            ConnectRequest cr = connectRequest;
            connectRequest = null;
            if (mCallbacks != null) mCallbacks.onDeviceReady(device);
            if (cr != null) cr.notifySuccess(device);
        }
        if (request == null && !initializing) request = queue.poll();
        if (request == null) return;
        current = request;
        execute(request);
    }

    private void complete(@NonNull Request request, boolean success, int status) {
        if (current == request) current = null;
        BluetoothDevice d = device;
        if (success) request.notifySuccess(d);
        else request.notifyFail(d, status);
        next();
    }

    private void execute(@NonNull Request request) {
        switch (request.type) {
            case CONNECT: {
                ConnectRequest cr = (ConnectRequest) request;
                if (connected && cr.device.equals(device)) {
                    complete(request, true, 0);
                    return;
                }
                device = cr.device;
                connectRequest = cr;
                connectAttempts = 0;
                current = null; // later requests wait in the queue until the device is ready
                connecting = true;
                startConnect();
                return;
            }
            case DISCONNECT:
                if (gatt == null || !connected) {
                    complete(request, true, 0);
                    return;
                }
                if (mCallbacks != null) mCallbacks.onDeviceDisconnecting(device);
                gatt.disconnect();
                return;
            default:
                break;
        }
        if (gatt == null || !connected) {
            complete(request, false, FailCallback.REASON_DEVICE_DISCONNECTED);
            return;
        }
        boolean started;
        // The library fails a write, read or notification request before touching GATT when the
        // characteristic lacks the WRITE (or WRITE_NO_RESPONSE), READ or NOTIFY property. This
        // stub makes no such check: it hands the request straight to Android and fails it only
        // when the call does not start or the descriptor is missing.
        switch (request.type) {
            case WRITE: {
                BluetoothGattCharacteristic c = request.characteristic;
                if (c == null) {
                    complete(request, false, FailCallback.REASON_NULL_ATTRIBUTE);
                    return;
                }
                c.setValue(((WriteRequest) request).data);
                started = gatt.writeCharacteristic(c);
                break;
            }
            case ENABLE_NOTIFICATIONS: {
                BluetoothGattCharacteristic c = request.characteristic;
                if (c == null) {
                    complete(request, false, FailCallback.REASON_NULL_ATTRIBUTE);
                    return;
                }
                gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) {
                    complete(request, false, FailCallback.REASON_NULL_ATTRIBUTE);
                    return;
                }
                descriptor.setValue(((WriteRequest) request).data);
                started = gatt.writeDescriptor(descriptor);
                break;
            }
            case READ: {
                BluetoothGattCharacteristic c = request.characteristic;
                if (c == null) {
                    complete(request, false, FailCallback.REASON_NULL_ATTRIBUTE);
                    return;
                }
                started = gatt.readCharacteristic(c);
                break;
            }
            case MTU:
                started = gatt.requestMtu(((MtuRequest) request).mtu);
                break;
            case REFRESH_CACHE:
                started = refreshGatt(gatt);
                if (started) {
                    complete(request, true, 0);
                    return;
                }
                break;
            default:
                started = false;
        }
        if (!started) complete(request, false, FailCallback.REASON_REQUEST_FAILED);
    }

    private static boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            Object result = refresh.invoke(gatt);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }

    private void startConnect() {
        connectAttempts++;
        if (mCallbacks != null) mCallbacks.onDeviceConnecting(device);
        // Here connectGatt always gets autoConnect false and no transport argument, so Android
        // picks the transport; the library asks for the LE transport on newer Android releases and
        // lets a connect request use autoConnect.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) onConnectFailed(FailCallback.REASON_REQUEST_FAILED);
    }

    private void onConnectFailed(int status) {
        ConnectRequest cr = connectRequest;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (cr != null && connectAttempts <= cr.retries) {
            handler.postDelayed(this::startConnect, cr.delay);
            return;
        }
        connecting = false;
        initializing = false;
        initQueue.clear();
        connectRequest = null;
        if (mCallbacks != null) mCallbacks.onError(device, "Error on connection state change", status);
        if (cr != null) cr.notifyFail(device, status);
        next();
    }

    private void onDisconnected() {
        boolean wasReady = ready;
        connected = false;
        ready = false;
        connecting = false;
        initializing = false;
        initQueue.clear();
        valueCallbacks.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        getGattCallback().onDeviceDisconnected();
        Request r = current;
        if (r != null && r.type == Request.Type.DISCONNECT) {
            if (mCallbacks != null) mCallbacks.onDeviceDisconnected(device);
            complete(r, true, 0);
            return;
        }
        if (mCallbacks != null) {
            if (wasReady) mCallbacks.onLinkLossOccurred(device);
            else mCallbacks.onDeviceDisconnected(device);
        }
        if (r != null) complete(r, false, FailCallback.REASON_DEVICE_DISCONNECTED);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    if (mCallbacks != null) mCallbacks.onDeviceConnected(device);
                    if (!g.discoverServices()) onConnectFailed(FailCallback.REASON_REQUEST_FAILED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!connected && connectRequest != null) onConnectFailed(status);
                    else onDisconnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (mCallbacks != null) mCallbacks.onError(device, "Error on discovering services", status);
                    onConnectFailed(status);
                    return;
                }
                connecting = false;
                // This stub has no isOptionalServiceSupported, so optional services are always
                // reported as not found; the library's BleManagerGattCallback offers that check
                // and passes its result on to onServicesDiscovered.
                if (getGattCallback().isRequiredServiceSupported(g)) {
                    // As the library does: reported once the required services are known.
                    if (mCallbacks != null) mCallbacks.onServicesDiscovered(device, false);
                    initializing = true;
                    getGattCallback().initialize();
                    next();
                } else {
                    ConnectRequest cr = connectRequest;
                    connectRequest = null;
                    initializing = false;
                    initQueue.clear();
                    if (mCallbacks != null) mCallbacks.onDeviceNotSupported(device);
                    if (cr != null) cr.notifyFail(device, FailCallback.REASON_DEVICE_NOT_SUPPORTED);
                    g.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written(Request.Type.WRITE, characteristic.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            written(Request.Type.ENABLE_NOTIFICATIONS, descriptor.getValue(), status);
        }

        /** Completes the current write request of that type with what the peer acknowledged. */
        private void written(Request.Type type, byte[] value, int status) {
            handler.post(() -> {
                Request r = current;
                if (r == null || r.type != type) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    WriteRequest w = (WriteRequest) r;
                    if (w.dataSentCallback != null) w.dataSentCallback.onDataSent(device, new Data(value));
                    complete(r, true, 0);
                } else {
                    complete(r, false, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                Request r = current;
                if (r == null || r.type != Request.Type.READ) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ReadRequest rr = (ReadRequest) r;
                    if (rr.dataReceivedCallback != null) rr.dataReceivedCallback.onDataReceived(device, new Data(value));
                    complete(r, true, 0);
                } else {
                    complete(r, false, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                ValueChangedCallback callback = valueCallbacks.get(characteristic);
                if (callback != null && callback.valueCallback != null)
                    callback.valueCallback.onDataReceived(device, new Data(value));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                Request r = current;
                if (r == null || r.type != Request.Type.MTU) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MtuRequest m = (MtuRequest) r;
                    if (m.mtuCallback != null) m.mtuCallback.onMtuChanged(device, mtu);
                    complete(r, true, 0);
                } else {
                    complete(r, false, status);
                }
            });
        }
    };

    /** The device-specific part: which services it needs and how it is set up. */
    public abstract class BleManagerGattCallback {
        protected abstract boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt);

        protected void initialize() {
        }

        protected abstract void onDeviceDisconnected();
    }
}
