// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;

public class ReadRequest extends Request {
    DataReceivedCallback dataReceivedCallback;

    ReadRequest(@NonNull BleManager<?> manager, @Nullable BluetoothGattCharacteristic characteristic) {
        super(manager, Type.READ, characteristic);
    }

    @NonNull
    public ReadRequest with(@NonNull DataReceivedCallback callback) {
        dataReceivedCallback = callback;
        return this;
    }
}
