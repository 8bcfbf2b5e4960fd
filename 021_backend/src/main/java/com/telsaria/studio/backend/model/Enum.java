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

        /**
         * The Java class of the id, e.g. java.lang.String: an enum attribute's field is declared
         * with it.
         */
        public java.lang.String getFqn() {
            return "java.lang." + id;
        }
    }

    /**
     * One enum constant: its name and its id value, kept as text.
     */
    public static class Value {
        private String name;
        private String value;

        public Value() {
        }

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public abstract List<String> getImplements();

    public abstract Type getType();

    public abstract List<Value> getValues();

    public abstract Enum copyFrom(Enum otherEnum);

    /**
     * False once the enum's class is gone (EnumPsi); a model enum is always valid.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public String getLabel() {
        return getClassName();
    }
}
