package com.garlator.ksyunyiqian.bean.response;

/**
 * The backend's reply envelope {"ret":0,"msg":"...","data":...}: ret 0 is success, any other value
 * comes with msg for the user. Each subclass declares its own data.
 */
public class BaseResponse {

    private int ret;
    private String msg;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }
}
