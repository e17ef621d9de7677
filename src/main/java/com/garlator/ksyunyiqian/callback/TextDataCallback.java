package com.garlator.ksyunyiqian.callback;

public interface TextDataCallback {
    /**
     * Like TextCallback but with an untyped payload; implementers must cast data themselves.
     */
    public void onTextDataChanged(int code, String msg, Object data);
}
