/*
 * Holds four process-wide signing-mode flags in one lazily created shared instance that callers
 * get through getInstance and then read or write through plain getters and setters; every flag
 * starts as false.
 */
package com.garlator.ksyunyiqian.cert;

/**
 * 签名状态标志
 */
public class SignFlags {
    private boolean pinSign;        //口令方式运签
    private boolean noPinEnabled;   //是否开通免密签名
    private boolean noPinSign;      //免密方式运签
    private boolean localSign;      //本地方式运签

    /**
     * Declared volatile so that a thread which sees a non-null value in the unlocked first check
     * also sees a fully built object.
     */
    private static volatile SignFlags instance;

    private SignFlags() {
        pinSign = false;
        noPinEnabled = false;
    }

    public static SignFlags getInstance(){
        // The unlocked check skips the lock once the instance exists; the second check, made under
        // the class lock, stops two threads that both saw null from each creating their own
        // instance.
        if (instance == null) {
            synchronized (SignFlags.class) {
                if (instance == null) {
                    instance = new SignFlags();
                }
            }
        }
        return instance;
    }

    public boolean getPinSign() {
        return pinSign;
    }

    public boolean getNoPinEnabled() {
        return noPinEnabled;
    }

    public boolean getNoPinSign() {
        return noPinSign;
    }

    public boolean getLocalSign() {
        return localSign;
    }

    public void setPinSign(boolean pinSign) {
        this.pinSign = pinSign;
    }

    public void setNoPinEnabled(boolean noPinEnabled) {
        this.noPinEnabled = noPinEnabled;
    }

    public void setNoPinSign(boolean noPinSign) {
        this.noPinSign = noPinSign;
    }

    public void setLocalSign(boolean localSign) {
        this.localSign = localSign;
    }
}
