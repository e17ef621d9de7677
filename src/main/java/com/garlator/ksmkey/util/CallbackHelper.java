/*
 * Turns an integer outcome into a CallResult with a string code, message and data, and passes it
 * to an OperationCallback; both notify methods end in dispatchResult.
 */
package com.garlator.ksmkey.util;

import com.garlator.ksmkey.CallResult;
import com.garlator.ksmkey.OperationCallback;

public class CallbackHelper {
    /** 
     * 通知结果回调，调用不带数据的结果返回，data =""
     */
    public static void notifyResult(OperationCallback callback, int code, String msg) { //无data
         dispatchResult(callback, String.valueOf(code), msg,null);
    }

    /**
     * 通知结果回调，调用带数据的结果返回 data = 其他字符串
     */
    public static void notifyResultWithData(OperationCallback callback, int code, String msg, String data) {
        dispatchResult(callback, String.valueOf(code), msg, data);
    }

    /**
     * 回调分发结果
     */
    public static void dispatchResult(OperationCallback callback, String code, String msg, String data) {
        CallResult result = new CallResult();
        result.setCode(code);
        result.setMessage(msg);
        // Null data is stored as an empty string, so receivers never see null data.
        if(data != null) {
            result.setData(data);
        } else {
            result.setData("");
        }
        // A null callback drops the result without error.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
