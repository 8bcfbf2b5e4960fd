package com.telsaria.studio.ui.client.fieldgrouplayout;

/**
 * Side of the cell on which a field group layout puts its children's captions.
 */
public enum CaptionAlignment {
    LEFT, RIGHT;

    /**
     * The alignment named by value, or null for null or an unknown name.
     */
    public static CaptionAlignment fromValue(String value) {
        for (CaptionAlignment alignment : values()) {
            if (alignment.name().equals(value))
                return alignment;
        }
        return null;
    }
}
