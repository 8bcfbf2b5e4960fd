/*
 * Enumerates the Java value types the model supports, each with a package, a class name, a display
 * label and a short lowercase name. Finders map a class name or a label back to a constant, and
 * toString yields the label.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nullable;

public enum JavaDatatype implements TypeInfo {

    BigDecimal("java.math", "BigDecimal", "BigDecimal", "decimal"),
    Boolean("java.lang", "Boolean", "Boolean", "boolean"),
    ByteArray("java.lang", "byte[]", "ByteArray", "byteArray"),
    Date("java.util", "Date", "Date", "date"),
    /**
     * Date, DateTime and Time share the class name "Date", so only the label tells them apart.
     */
    DateTime("java.util", "Date", "DateTime", "dateTime"),
    Double("java.lang", "Double", "Double", "double"),
    Integer("java.lang", "Integer", "Integer", "int"),
    Long("java.lang", "Long", "Long", "long"),
    String("java.lang", "String", "String", "string"),
    Time("java.util", "Date", "Time", "time"),
    UUID("java.util", "UUID", "UUID", "uuid");

    private JavaDatatype(String packageName, String className, String label, String name) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
        this.name = name;
    }

    /**
     * The short name, e.g. "int" for Integer. It is distinct from the enum's own name() and from
     * the label.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getFqn() {
        return packageName + "." + className;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getLabel() {
        return label;
    }

    private String packageName;
    private String className;
    private String label;
    private String name;

    /**
     * Returns the first declared match, so "Date" always yields Date and never DateTime or Time;
     * use findByLabel for those two.
     */
    @Nullable
    public static JavaDatatype findByClassName(String className) {
        for (JavaDatatype datatype : values())
            if (datatype.getClassName().equals(className)) {
                return datatype;
            }
        return null;
    }

    @Nullable
    public static JavaDatatype findByLabel(String label) {
        for (JavaDatatype datatype : values())
            if (datatype.getLabel().equals(label)) {
                return datatype;
            }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
