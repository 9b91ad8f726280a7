/*
 * Null-safe static helpers that forward training errors, page finish and training completion to a
 * TrainListener; with a null listener each call does nothing.
 */
package app.jsbridge;

import app.callback.TrainListener;
import app.train.TrainTask;

import java.util.List;

class TrainNotifier {
    static void notifyTrainError(TrainListener listener, String errorCode, String errorMsg) {
        if (listener != null) {
            listener.onTrainError(errorCode, errorMsg);
        }
    }

    static void notifyPageFinish(TrainListener listener) {
        if (listener != null) {
            listener.onPageFinish();
        }
    }

    static void notifyTrainFinish(TrainListener listener, List<TrainTask> taskList) {
        if (listener != null) {
            listener.onTrainFinish(taskList);
        }
    }
}
