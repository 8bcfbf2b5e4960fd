package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.msg.EntityResourceBundle;

import javax.annotation.Nullable;

/**
 * <p>Enumeration for all types of editors that available in Studio</p>
 * */
public enum EditorType {
    /**
     * Several editors share the name "Designer", so only the id identifies an editor. Ids must
     * stay unique ignoring case because fromId compares them case-insensitively.
     */
    ENTITY_PROPERTIES("cuba_entity_properties", "Designer"),

    /**
     * This name is read from the resource bundle once, when the enum is initialized.
     */
    ENTITY_INDEXES("cuba_entity_indexes", EntityResourceBundle.message("EntityDesignPage.indexes")),

    ENUM_DESIGNER("cuba_enum_designer", "Designer"),

    SCREEN_DESIGNER("cuba_designer_properties", "Designer"),

    PURE_DESIGNER("cuba_pure_designer", "Pure Designer"),

    VIEW_PROPERTIES("cuba_view_properties", "Properties"),

    ATTRIBUTE_PROPERTIES("cuba_attribute_properties", "Attribute Properties"),

    THEME_VARIABLES("cuba_theme_variables", "Theme Variables"),

    SCREEN_PREVIEW_PANEL("screen_preview", "Screen Preview"),

    ROLE_PROPERTIES_EDITOR("cuba_role_properties", "Role"),

    ROLE_ENTITY_PERMISSIONS_EDITOR("cuba_role_entity_permissions", "Entities"),

    SPECIFIC_PERMISSIONS_EDITOR("cuba_role_specific_permissions", "Specific"),

    ROLE_SCREEN_EDITOR("cuba_role_screen_permissions", "Screens");

    // ---- fields ----

    /**
     * ID of the editor
     * */
    private String id;

    /**
     * Name of the editor
     * */
    private String name;

    // ---- constructors ----

    EditorType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // ---- methods ----

    /**
     * @return id of the editor
     * */
    public String getId() {
        return id;
    }

    /**
     * @return name of the editor
     * */
    public String getName() {
        return name;
    }

    /**
     * Get {@link EditorType} by id.
     *
     * @return null if {@link EditorType} not found.
     * */
    @Nullable
    public static EditorType fromId(String id){
        // The first match in declaration order wins. A null or unknown id yields null.
        for (EditorType type : EditorType.values()) {
            if (type.getId().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}
