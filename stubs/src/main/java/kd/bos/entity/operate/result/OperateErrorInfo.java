/*
 * Stand-in for the host platform API (not the platform itself): one bill's error.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private Object pkValue;
    private String title;
    private ErrorLevel level;
    private String message;

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
