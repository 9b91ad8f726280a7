/*
 * Callbacks raised when the page finishes, when training completes with its task list, or when
 * training fails with a code and description.
 */
package app.callback;

import java.util.List;

import app.train.TrainTask;

public interface TrainListener {

    void onPageFinish();

    void onTrainFinish(List<TrainTask> taskList);

    void onTrainError(String errorCode, String errorDesc);
}
