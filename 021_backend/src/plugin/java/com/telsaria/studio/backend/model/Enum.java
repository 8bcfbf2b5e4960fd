package com.telsaria.studio.backend.model;

import java.util.List;

/**
 * An enumeration of the project's model, in the plug-in's generation (the web studio builds its
 * own, 021 src/main/java): its interfaces, id type and values. The label is the short class name.
 * Models backed by PSI (EnumPsi) are valid while their class exists; others always are.
 */
public abstract class Enum implements Datatype {

    /**
     * Type of the enum's id. Each constant carries an id spelled the same as its name, and the
     * fully qualified name of the Java class the id is declared with.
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

        public java.lang.String getFqn() {
            return "java.lang." + id;
        }
    }

    /**
     * One enum constant: its name and its id value, kept as text. Parsers fill a new value through
     * its setters.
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

    public boolean isValid() {
        return true;
    }

    @Override
    public String getLabel() {
        return getClassName();
    }
}
