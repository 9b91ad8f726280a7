package app.common;

import org.json.JSONObject;

/** Turns one JSON object of a result into its model object. */
public abstract class ResultParser {

    protected abstract Object parseData(JSONObject dataJson);
}
