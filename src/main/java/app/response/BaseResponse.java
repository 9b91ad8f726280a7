/*
 * Holds the return code and description from the base section of a server reply.
 */
package app.response;

public class BaseResponse {

    private String retCode;

    private String desc;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Success only when retCode matches "000000", ignoring case; a null code gives false.
     */
    public boolean isSuccess() {
        return "000000".equalsIgnoreCase(retCode);
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "mRetCode='" + retCode + '\'' +
                ", mDesc='" + desc + '\'' +
                '}';
    }
}
