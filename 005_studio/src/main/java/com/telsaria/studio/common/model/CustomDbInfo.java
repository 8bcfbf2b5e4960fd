package com.telsaria.studio.common.model;

/**
 * Id and caption of a custom database type to create, edited as a bean in the create form.
 */
public class CustomDbInfo {
    private String id;
    private String caption;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
