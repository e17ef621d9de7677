/*
 * Callback contract that delivers an integer code paired with a text message to whatever
 * implements it.
 */
package com.garlator.ksyunyiqian.callback;

public interface TextCallback {
    void onTextChanged(int code, String msg);
}
