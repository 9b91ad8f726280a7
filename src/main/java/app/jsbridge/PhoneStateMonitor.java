/*
 * Registers for call-state updates on construction and forwards them through PhoneCallListener to
 * an optional CallStateListener until release unregisters.
 */
package app.jsbridge;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class PhoneStateMonitor {

    private final Context context;

    private TelephonyManager telephonyManager;

    private final PhoneCallListener phoneCallListener = new PhoneCallListener(this);

    /**
     * Read by PhoneCallListener; may stay null.
     */
    CallStateListener listener;

    /**
     * Shared with PhoneCallListener to suppress duplicate reports.
     */
    int lastState = TelephonyManager.CALL_STATE_IDLE;

    public PhoneStateMonitor(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Passing LISTEN_NONE with the same listener object stops updates, so no callbacks arrive
     * after this.
     */
    public void release() {
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
    }

    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }
}
