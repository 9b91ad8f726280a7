/*
 * One training task result with its id and numeric type, filled in by TrainResultParser; only
 * toString reads the fields.
 */
package app.train;

public class TrainTask {

    private String taskId;

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        return "TrainTask{" +
                "id='" + taskId + '\'' +
                ", type=" + type +
                '}';
    }
}
