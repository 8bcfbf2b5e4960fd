/*
 * Lists the kinds of template property, each with a string id and an optional TemplateType that
 * limits where it may be used. forTemplateType filters the constants by that tag, findById maps an
 * id back to its constant, and the boolean helpers group the constants for callers.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public enum TemplatePropertyType {

    ENTITY("ENTITY"),
    VIEW("VIEW"),
    STRING("STRING"),
    BOOLEAN("BOOLEAN"),
    INTEGER("INTEGER"),
    OPTION("OPTION"),
    MULTI_OPTION("MULTI_OPTION"),

    //Screen
    PX_SIZE("PX_SIZE"),
    TABLE_TYPE("TABLE_TYPE"),
    SCREEN("SCREEN", TemplateType.SCREEN),
    AGENT_TYPE("AGENT_TYPE", TemplateType.SCREEN),
    MENU_ITEM("MENU_ITEM", TemplateType.SCREEN),

    //Polymer
    POLYMER_COMPONENT_NAME("POLYMER_COMPONENT_NAME", TemplateType.POLYMER_COMPONENT),
    REST_QUERY("REST_QUERY", TemplateType.POLYMER_COMPONENT),
    REST_SERVICE_METHOD("REST_SERVICE_METHOD", TemplateType.POLYMER_COMPONENT),
    ;

    private String id;
    /**
     * Null for the untagged constants, which forTemplateType treats as valid for every template
     * type.
     */
    private TemplateType templateType;

    TemplatePropertyType(String id) {
        this.id = id;
    }

    TemplatePropertyType(String id, @Nullable TemplateType templateType) {
        this.id = id;
        this.templateType = templateType;
    }

    public String getId() {
        return id;
    }

    /**
     * Uses Objects.equals, so a null id finds nothing, because every constant has a non-null id;
     * an unmatched id returns null.
     */
    public static TemplatePropertyType findById(String id) {
        for (TemplatePropertyType type : values()) {
            if (Objects.equals(type.getId(), id)) {
                return type;
            }
        }
        return null;
    }

    public boolean isOption() {
        return this == OPTION || this == MULTI_OPTION;
    }

    public boolean hasRelatedProperty() {
        return this == VIEW || this == TABLE_TYPE;
    }

    public boolean isOnlyOne() {
        return this == AGENT_TYPE || this == MENU_ITEM;
    }

    /**
     * Keeps declaration order; for SCREEN it returns the nine untagged constants, ENTITY through
     * TABLE_TYPE, followed by SCREEN, AGENT_TYPE and MENU_ITEM, which makes twelve. A null
     * argument yields only the nine untagged ones.
     */
    public static List<TemplatePropertyType> forTemplateType(TemplateType templateType) {
        List<TemplatePropertyType> result = new ArrayList<>();

        for (TemplatePropertyType type : TemplatePropertyType.values()) {
            if (type.templateType == null || type.templateType == templateType) {
                result.add(type);
            }
        }
        return result;
    }
}
