// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import androidx.annotation.NonNull;
import no.nordicsemi.android.ble.callback.MtuCallback;

public class MtuRequest extends Request {
    final int mtu;
    MtuCallback mtuCallback;

    MtuRequest(@NonNull BleManager<?> manager, int mtu) {
        super(manager, Type.MTU, null);
        this.mtu = mtu;
    }

    @NonNull
    public MtuRequest with(@NonNull MtuCallback callback) {
        mtuCallback = callback;
        return this;
    }
}
