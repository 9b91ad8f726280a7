// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import androidx.annotation.NonNull;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;

/** Receives the notifications of one characteristic. */
public class ValueChangedCallback {
    DataReceivedCallback valueCallback;

    ValueChangedCallback() {
    }

    @NonNull
    public ValueChangedCallback with(@NonNull DataReceivedCallback callback) {
        valueCallback = callback;
        return this;
    }
}
