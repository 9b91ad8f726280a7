/*
 * Holds a code and message already quoted by JSONObject.quote, so toJson can splice them straight
 * into its object string.
 */
package app.component;

import org.json.JSONObject;

public class ExecResult {
    private String code;
    private String message;

    public ExecResult(String code, String message) {
        this.code = JSONObject.quote(code);
        this.message = JSONObject.quote(message);
    }

    public String toJson(){
        return "{code:"+code+",message:"+message+"}" ;
    }
}
