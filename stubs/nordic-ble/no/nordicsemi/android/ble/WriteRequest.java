// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import no.nordicsemi.android.ble.callback.DataSentCallback;

/** A characteristic write, or (ENABLE_NOTIFICATIONS) the write of its CCCD descriptor. */
public class WriteRequest extends Request {
    final byte[] data;
    DataSentCallback dataSentCallback;

    WriteRequest(@NonNull BleManager<?> manager, @NonNull Type type,
                 @Nullable BluetoothGattCharacteristic characteristic, @Nullable byte[] data) {
        super(manager, type, characteristic);
        this.data = data;
    }

    @NonNull
    public WriteRequest with(@NonNull DataSentCallback callback) {
        dataSentCallback = callback;
        return this;
    }
}
