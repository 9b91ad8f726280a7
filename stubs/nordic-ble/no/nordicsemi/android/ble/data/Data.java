// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.charset.StandardCharsets;

/** The bytes of one characteristic value. */
public class Data {
    private final byte[] value;

    public Data(@Nullable byte[] value) {
        this.value = value;
    }

    @Nullable
    public byte[] getValue() {
        return value;
    }

    @NonNull
    public static Data from(@NonNull String value) {
        return new Data(value.getBytes(StandardCharsets.UTF_8));
    }

    @NonNull
    public static Data opCode(byte opCode) {
        return new Data(new byte[] { opCode });
    }

    @Override
    public String toString() {
        return value == null ? "null" : new String(value, StandardCharsets.UTF_8);
    }
}
