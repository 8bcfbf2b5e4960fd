/*
 * Lists the editor kinds, each with a string id and a display name, and finds a kind by its id
 * with a case-insensitive linear scan.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.msg.EntityResourceBundle;

import javax.annotation.Nullable;

public enum EditorType {
    ENTITY_PROPERTIES("cuba_entity_properties", "Designer"),
    /**
     * This display name comes from a message bundle and is resolved once, when the enum class is
     * initialized.
     */
    ENTITY_INDEXES("cuba_entity_indexes", EntityResourceBundle.message("EntityDesignPage.indexes")),
    ENUM_DESIGNER("cuba_enum_designer", "Designer"),
    SCREEN_DESIGNER("cuba_designer_properties", "Designer"),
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

    /**
     * Returns null when no id matches, including for a null id, since equalsIgnoreCase(null) is
     * false; "SCREEN_PREVIEW" matches SCREEN_PREVIEW_PANEL.
     */
    @Nullable
    public static EditorType fromId(String id) {
        for (EditorType value : values()) {
            if (value.getId().equalsIgnoreCase(id)) {
                return value;
            }
        }
        return null;
    }
}
