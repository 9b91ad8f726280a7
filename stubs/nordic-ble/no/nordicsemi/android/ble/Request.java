// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import androidx.annotation.NonNull;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;

/** One GATT operation, run in order through its manager's queue once enqueued. */
public class Request {
    enum Type { CONNECT, DISCONNECT, WRITE, READ, MTU, ENABLE_NOTIFICATIONS, REFRESH_CACHE }

    final BleManager<?> manager;
    final Type type;
    final BluetoothGattCharacteristic characteristic;
    SuccessCallback successCallback;
    FailCallback failCallback;

    Request(@NonNull BleManager<?> manager, @NonNull Type type, BluetoothGattCharacteristic characteristic) {
        this.manager = manager;
        this.type = type;
        this.characteristic = characteristic;
    }

    @NonNull
    public Request done(@NonNull SuccessCallback callback) {
        successCallback = callback;
        return this;
    }

    @NonNull
    public Request fail(@NonNull FailCallback callback) {
        failCallback = callback;
        return this;
    }

    public void enqueue() {
        manager.enqueue(this);
    }

    void notifySuccess(BluetoothDevice device) {
        if (successCallback != null) successCallback.onRequestCompleted(device);
    }

    void notifyFail(BluetoothDevice device, int status) {
        if (failCallback != null) failCallback.onRequestFailed(device, status);
    }
}
