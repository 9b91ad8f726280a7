/*
 * Turns system call-state changes into CallStateListener events for its PhoneStateMonitor,
 * skipping any repeat of the last state.
 */
package app.jsbridge;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.common.AppLogger;

class PhoneCallListener extends PhoneStateListener {

    final PhoneStateMonitor monitor;

    PhoneCallListener(PhoneStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        AppLogger.log("PhoneStateMonitor", "onCallStateChanged() state= " + state + " incomingNumber= " + incomingNumber + " mLastState = " + monitor.lastState);
        // lastState lives on the monitor and starts as IDLE, so an initial IDLE report raises no
        // onCallEnd. A repeat of the same state is also ignored.
        if (monitor.lastState == state) {
            return;
        }
        // IDLE maps to onCallEnd, RINGING to onCallRinging and OFFHOOK to onCallStart. The
        // listener may be null, so each branch checks it first.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                AppLogger.log("PhoneStateMonitor", "CALL_STATE_IDLE");
                if (monitor.listener != null) {
                    monitor.listener.onCallEnd(incomingNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                AppLogger.log("PhoneStateMonitor", "CALL_STATE_RINGING");
                if (monitor.listener != null) {
                    monitor.listener.onCallRinging(incomingNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                AppLogger.log("PhoneStateMonitor", "CALL_STATE_OFFHOOK");
                if (monitor.listener != null) {
                    monitor.listener.onCallStart(incomingNumber);
                }
                break;
        }
        // Stored even when no listener is set, and for any unmatched state value, so later reports
        // are compared against this value.
        monitor.lastState = state;
    }
}
