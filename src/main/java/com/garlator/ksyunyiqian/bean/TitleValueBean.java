package com.garlator.ksyunyiqian.bean;

/**
 * One row of CertContAdapter: a certificate container's file name and its text.
 */
public class TitleValueBean {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
