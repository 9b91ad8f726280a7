// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble.callback;

import android.bluetooth.BluetoothDevice;
import androidx.annotation.NonNull;
import no.nordicsemi.android.ble.data.Data;

@FunctionalInterface
public interface DataReceivedCallback {
    void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data);
}
