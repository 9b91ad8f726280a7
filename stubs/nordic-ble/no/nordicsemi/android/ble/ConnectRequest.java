// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import androidx.annotation.NonNull;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;

public class ConnectRequest extends Request {
    final BluetoothDevice device;
    int retries;
    int delay;

    ConnectRequest(@NonNull BleManager<?> manager, @NonNull BluetoothDevice device) {
        super(manager, Type.CONNECT, null);
        this.device = device;
    }

    /** Tries again up to count times, delay ms apart, when the connection attempt fails. */
    @NonNull
    public ConnectRequest retry(int count, int delay) {
        this.retries = count;
        this.delay = delay;
        return this;
    }

    @NonNull
    @Override
    public ConnectRequest done(@NonNull SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @NonNull
    @Override
    public ConnectRequest fail(@NonNull FailCallback callback) {
        super.fail(callback);
        return this;
    }
}
