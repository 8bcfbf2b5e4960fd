package com.telsaria.studio.backend.model;

import java.util.List;

/**
 * An enumeration of the project's model: its interfaces, id type and values. The label is the
 * short class name.
 */
public abstract class Enum implements Datatype {

    /**
     * Type of the enum's id. Each constant carries an id spelled the same as its name.
     */
    public enum Type {
        String("String"),
        Integer("Integer");

        private final java.lang.String id;

        Type(java.lang.String id) {
            this.id = id;
        }

        public java.lang.String getId() {
            return id;
        }
    }

    /**
     * One enum constant: its name and its id value, kept as text.
     */
    public static class Value {
        private final String name;
        private final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public abstract List<String> getImplements();

    public abstract Type getType();

    public abstract List<Value> getValues();

    public abstract Enum copyFrom(Enum otherEnum);

    @Override
    public String getLabel() {
        return getClassName();
    }
}
