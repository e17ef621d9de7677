package com.garlator.ksmkey;

/**
 * The result an SDK operation hands to its OperationCallback: a code ("0" is success), a message
 * for the user and the operation's data ("" when it has none), all as text.
 */
public class CallResult {

    private String code;
    private String message;
    private String data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
