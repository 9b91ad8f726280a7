/*
 * Training modes, each carrying the string code sent to the page as trainMode.
 */
package app.train;

public enum TrainMode {

    PERSON_VOICE("0"),
    CHANGE_VOICE("1"),
    BOTH("2");

    private final String value;

    private TrainMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
