/*
 * Lists the plugin's editor kinds, each pairing a lowercase id with a display name. fromId maps an
 * id back to its constant.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.msg.EntityResourceBundle;

import javax.annotation.Nullable;

public enum EditorType {
    ENTITY_PROPERTIES("cuba_entity_properties", "Designer"),
    /**
     * This display name comes from the resource bundle and is resolved once, when the enum class
     * is initialised.
     */
    ENTITY_INDEXES("cuba_entity_indexes", EntityResourceBundle.message("EntityDesignPage.indexes")),
    ENUM_DESIGNER("cuba_enum_designer", "Designer"),

    SCREEN_DESIGNER("cuba_designer_properties", "Designer"),
    PURE_DESIGNER("cuba_pure_designer", "Pure Designer"),
    VIEW_PROPERTIES("cuba_view_properties", "Properties"),
    ATTRIBUTE_PROPERTIES("cuba_attribute_properties", "Attribute Properties"),

    THEME_VARIABLES("cuba_theme_variables", "Theme Variables"),

    SCREEN_PREVIEW_PANEL("screen_preview", "Screen Preview");


    private String id;
    private String name;

    EditorType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public static EditorType fromId(String id) {
        for (EditorType value : values()) {
            // The match ignores case. A null or unknown id matches no constant, so the method
            // returns null.
            if (value.getId().equalsIgnoreCase(id)) {
                return value;
            }
        }

        return null;
    }
}
