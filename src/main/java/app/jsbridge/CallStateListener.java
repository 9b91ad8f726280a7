/*
 * Receives phone call-state transitions, each with the number the system reported.
 */
package app.jsbridge;

public interface CallStateListener {

    void onCallStart(String incomingNumber);

    void onCallRinging(String incomingNumber);

    void onCallEnd(String incomingNumber);
}
