/*
 * Mutable holder for one help entry: a string id, a title and its content, each stored and
 * returned unchanged, with null for any field never set.
 */
package com.garlator.ksyunyiqian.bean;

public class UserHelpBean {
    private String content;
    private String helpId;
    private String title;

    public String getContent() {
        return content;
    }

    public String getHelpId() {
        return helpId;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
