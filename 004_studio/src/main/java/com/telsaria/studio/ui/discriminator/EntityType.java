/*
 * Enumerates the three entity kinds offered when creating an entity; toString returns the caption
 * shown in the combo box, and PERSISTENT is the default.
 */
package com.telsaria.studio.ui.discriminator;

enum EntityType {

    PERSISTENT("Persistent"),
    EMBEDDED("Persistent embedded"),
    NOT_PERSISTENT("Not persistent");

    private String caption;

    EntityType(String caption) {
        this.caption = caption;
    }

    public static EntityType getDefault() {
        return PERSISTENT;
    }

    @Override
    public String toString() {
        return caption;
    }
}
