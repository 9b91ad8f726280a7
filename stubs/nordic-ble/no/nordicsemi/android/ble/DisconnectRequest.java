// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import androidx.annotation.NonNull;

public class DisconnectRequest extends Request {
    DisconnectRequest(@NonNull BleManager<?> manager) {
        super(manager, Type.DISCONNECT, null);
    }
}
