/*
 * Single-method callback through which each SDK operation reports its CallResult.
 */
package com.garlator.ksmkey;

public interface  OperationCallback {
    void onResult(CallResult result);
}
