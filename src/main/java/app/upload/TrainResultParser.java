/*
 * Turns each JSON element into a TrainTask. JsAbility.trainFinish uses the shared instance for the
 * taskIds array.
 */
package app.upload;

import org.json.JSONObject;

import app.common.ResultParser;
import app.train.TrainTask;

public class TrainResultParser extends ResultParser {

    public static TrainResultParser instance = new TrainResultParser();

    @Override
    protected Object parseData(JSONObject dataJson) {
        return parseTrainTask(dataJson);
    }

    /**
     * A missing taskId becomes an empty string and a missing type becomes 0, through optString and
     * optInt.
     */
    protected TrainTask parseTrainTask(JSONObject json) {
        TrainTask task = new TrainTask();
        task.setTaskId(json.optString("taskId"));
        task.setType(json.optInt("type"));
        return task;
    }
}
