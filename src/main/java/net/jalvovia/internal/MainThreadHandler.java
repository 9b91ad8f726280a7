/*
 * Runs task callbacks on the main looper, so RequestTask's ASYNC results reach the parser on the
 * UI thread.
 */
package net.jalvovia.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MainThreadHandler extends Handler {

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void handleMessage(Message msg) {
        TaskMessage result = (TaskMessage) msg.obj;
        // what 1 delivers the single result in data[0]; what 2 passes the data as progress values.
        switch (msg.what) {
            case 1:
                result.task.deliver(result.data[0]);
                break;
            case 2:
                result.task.publishProgress((Integer[])result.data);
                break;
        }
    }
}
