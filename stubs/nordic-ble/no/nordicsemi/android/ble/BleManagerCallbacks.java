// Stand-in for the Nordic Android BLE Library 2.0/2.1 (no.nordicsemi.android:ble), which is not served:
// only the members this app calls.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import androidx.annotation.NonNull;

public interface BleManagerCallbacks {
    void onDeviceConnecting(@NonNull BluetoothDevice device);
    void onDeviceConnected(@NonNull BluetoothDevice device);
    void onDeviceDisconnecting(@NonNull BluetoothDevice device);
    void onDeviceDisconnected(@NonNull BluetoothDevice device);
    void onLinkLossOccurred(@NonNull BluetoothDevice device);
    void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound);
    void onDeviceReady(@NonNull BluetoothDevice device);
    void onBondingRequired(@NonNull BluetoothDevice device);
    void onBonded(@NonNull BluetoothDevice device);
    void onBondingFailed(@NonNull BluetoothDevice device);
    void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode);
    void onDeviceNotSupported(@NonNull BluetoothDevice device);

    @Deprecated
    default boolean shouldEnableBatteryLevelNotifications(@NonNull BluetoothDevice device) {
        return false;
    }

    default void onBatteryValueReceived(@NonNull BluetoothDevice device, int value) {
    }
}
