package com.telsaria.studio.backend.export.dto;

/**
 * One value of an exported enum. Serialized reflectively, so each field name becomes a JSON key.
 * The id is a number for integer enums and a string otherwise.
 */
public class EnumValue {
    public String name;
    public Object id;

    public EnumValue(String name, Object id) {
        this.name = name;
        this.id = id;
    }
}
