package com.garlator.ksyunyiqian.callback;

public interface TextDataCallback {
    /**
     * Like TextCallback but with an untyped payload; implementers must cast obj themselves.
     */
    public void onTextDataChanged(int index, String msg, Object obj);
}
