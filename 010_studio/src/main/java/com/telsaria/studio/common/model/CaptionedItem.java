/*
 * Mutable holder of an id and a caption, with ID_PROPERTY and CAPTION_PROPERTY holding the
 * matching property names as strings.
 */
package com.telsaria.studio.common.model;

public class CaptionedItem {
    public static final String ID_PROPERTY = "id";
    public static final String CAPTION_PROPERTY = "caption";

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
