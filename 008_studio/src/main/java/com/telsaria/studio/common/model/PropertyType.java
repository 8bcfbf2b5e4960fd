/*
 * Enumerates the kinds of property, each with a string id equal to its name. Some kinds are tied
 * to one TemplateType. Kinds with no template type apply to every template, and
 * listForComponentType relies on this to build the list of kinds allowed for one template type.
 * The instance predicates group kinds for callers: option kinds, view-or-table kinds, and kinds
 * for which only one is allowed.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public enum PropertyType {
    ENTITY("ENTITY"),
    VIEW("VIEW"),
    STRING("STRING"),
    BOOLEAN("BOOLEAN"),
    INTEGER("INTEGER"),
    OPTION("OPTION"),
    MULTI_OPTION("MULTI_OPTION"),
    PX_SIZE("PX_SIZE"),
    TABLE_TYPE("TABLE_TYPE"),
    SCREEN("SCREEN", TemplateType.SCREEN),
    AGENT_TYPE("AGENT_TYPE", TemplateType.SCREEN),
    MENU_ITEM("MENU_ITEM", TemplateType.SCREEN),
    POLYMER_COMPONENT_NAME("POLYMER_COMPONENT_NAME", TemplateType.POLYMER_COMPONENT),
    REST_QUERY("REST_QUERY", TemplateType.POLYMER_COMPONENT),
    REST_SERVICE_METHOD("REST_SERVICE_METHOD", TemplateType.POLYMER_COMPONENT);

    private String id;
    /**
     * Stays null for the kinds built with the one-argument constructor, and that null marks the
     * kind as usable with any template type.
     */
    private TemplateType componentType;

    PropertyType(String id) {
        this.id = id;
    }

    PropertyType(String id, @Nullable TemplateType componentType) {
        this.id = id;
        this.componentType = componentType;
    }

    public String getId() {
        return id;
    }

    public static PropertyType fromId(String id) {
        for (PropertyType value : values()) {
            // Objects.equals lets a null id be compared without throwing. With no match, the
            // result is null.
            if (Objects.equals(value.getId(), id))
                return value;
        }
        return null;
    }

    public boolean isOption() {
        return this == OPTION || this == MULTI_OPTION;
    }

    public boolean isViewOrTableType() {
        return this == VIEW || this == TABLE_TYPE;
    }

    public boolean isOnlyOne() {
        return this == AGENT_TYPE || this == MENU_ITEM;
    }

    public static List<PropertyType> listForComponentType(TemplateType componentType) {
        List<PropertyType> list = new ArrayList<>();
        for (PropertyType value : values()) {
            // For example, TemplateType.SCREEN yields the nine unrestricted kinds from ENTITY to
            // TABLE_TYPE, then SCREEN, AGENT_TYPE and MENU_ITEM, in declaration order. A null
            // argument yields only the nine unrestricted kinds.
            if (value.componentType == null || value.componentType == componentType){
                list.add(value);
            }
        }
        return list;
    }

}
