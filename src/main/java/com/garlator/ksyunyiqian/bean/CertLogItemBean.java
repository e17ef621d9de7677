/*
 * Mutable holder for one log entry: an Integer id, an int action code, an action name and a time
 * kept as a String. Only logId can be null among the numbers, while action reads 0 when never set.
 */
package com.garlator.ksyunyiqian.bean;

public class CertLogItemBean {
    private Integer logId;
    private int action;
    private String actionName;
    private String time;

    public int getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }

    public Integer getLogId() {
        return logId;
    }

    public String getTime() {
        return time;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setLogId(Integer logId) {
        this.logId = logId;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
