package com.telsaria.studio.backend.model;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Constants share their names with JDK classes, so inside this enum the simple names may refer to
 * the constants.
 */
public enum Datatypes$BasicDatatype implements Datatype {
    BigDecimal("java.math", "BigDecimal", "BigDecimal", "decimal"),

    Boolean("java.lang", "Boolean", "Boolean", "boolean"),

    /**
     * Empty package: getFqn() returns just "byte[]".
     */
    ByteArray("", "byte[]", "ByteArray", "byteArray"),

    /**
     * Date, DateTime and Time all map to java.util.Date and differ only in label and name.
     */
    Date("java.util", "Date", "Date", "date"),

    DateTime("java.util", "Date", "DateTime", "dateTime"),

    Double("java.lang", "Double", "Double", "double"),

    Integer("java.lang", "Integer", "Integer", "int"),

    Long("java.lang", "Long", "Long", "long"),

    String("java.lang", "String", "String", "string"),

    Time("java.util", "Date", "Time", "time"),

    UUID("java.util", "UUID", "UUID", "uuid");

    private String packageName;
    private String className;
    private String label;
    /**
     * Short type name such as "int" or "decimal"; it is separate from the enum's own name().
     */
    private String name;

    Datatypes$BasicDatatype(String packageName, String className, String label, String name) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        // Blank packages are left out: ByteArray gives "byte[]" and Integer gives
        // "java.lang.Integer".
        return StringUtils.isNotBlank(packageName) ? packageName + "." + className : className;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getLabel() {
        return label;
    }

    @Nullable
    public static Datatypes$BasicDatatype getByClassname(String classname) {
        // A null or unknown argument matches nothing, so the method returns null and does not
        // throw.
        for (Datatypes$BasicDatatype d : values()) {
            if (d.getClassName().equals(classname)) {
                return d;
            }
        }
        return null;
    }

    @Nullable
    public static Datatypes$BasicDatatype getByLabel(String label) {
        for (Datatypes$BasicDatatype d : values()) {
            if (d.getLabel().equals(label)) {
                return d;
            }
        }
        return null;
    }

    @Nullable
    public static Datatypes$BasicDatatype getByName(String name) {
        for (Datatypes$BasicDatatype d : values()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public java.lang.String toString() {
        return label;
    }
}
