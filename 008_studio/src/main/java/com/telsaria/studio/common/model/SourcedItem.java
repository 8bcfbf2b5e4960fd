/*
 * Adds a free-form source string to a DatabaseConnection. The URL, system user and password go
 * straight to the parent constructor.
 */
package com.telsaria.studio.common.model;

public class SourcedItem extends DatabaseConnection {

    private String source;

    public SourcedItem(String url, String systemUser, String systemPass) {
        super(url, systemUser, systemPass);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
