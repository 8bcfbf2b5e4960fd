package com.telsaria.studio.backend.model;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The datatypes that entity attributes and generated components may have.
 */
public class Datatypes {

    /**
     * Constants share their names with JDK classes, so inside this enum the simple names may refer to
     * the constants.
     */
    public enum BasicDatatype implements Datatype {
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

        BasicDatatype(String packageName, String className, String label, String name) {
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
        public static BasicDatatype getByClassname(String classname) {
            // A null or unknown argument matches nothing, so the method returns null and does not
            // throw.
            for (BasicDatatype d : values()) {
                if (d.getClassName().equals(classname)) {
                    return d;
                }
            }
            return null;
        }

        @Nullable
        public static BasicDatatype getByLabel(String label) {
            for (BasicDatatype d : values()) {
                if (d.getLabel().equals(label)) {
                    return d;
                }
            }
            return null;
        }

        @Nullable
        public static BasicDatatype getByName(String name) {
            for (BasicDatatype d : values()) {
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

    /**
     * Collection kinds offered for collection attributes; in each constant the label equals the class
     * name.
     */
    public enum CollectionDatatype {

        Set("java.util", "Set", "Set"),

        List("java.util", "List", "List"),

        Collection("java.util", "Collection", "Collection"),

        LinkedHashSet("java.util", "LinkedHashSet", "LinkedHashSet");

        private String packageName;
        private String className;
        private String label;

        CollectionDatatype(String packageName, String className, String label) {
            this.packageName = packageName;
            this.className = className;
            this.label = label;
        }

        /**
         * No blank check here: every constant has the "java.util" package, e.g. "java.util.Set".
         */
        public String getFqn() {
            return packageName + "." + className;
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
        public static CollectionDatatype getByClassname(String classname) {
            for (CollectionDatatype d : values()) {
                if (d.getClassName().equals(classname)) {
                    return d;
                }
            }
            return null;
        }


        @Nullable
        public static CollectionDatatype getByLabel(String label) {
            for (CollectionDatatype d : values()) {
                if (d.getLabel().equals(label)) {
                    return d;
                }
            }
            return null;
        }

        /**
         * Entity references get all four kinds; other types leave out LinkedHashSet. The returned
         * lists are fixed-size, so add or remove throws UnsupportedOperationException.
         */
        public static List<CollectionDatatype> getTypes(boolean isEntityReferenceType) {
            if (isEntityReferenceType)
                return Arrays.asList(values());

            return Arrays.asList(
                    Set,
                    List,
                    Collection);
        }
    }

    /**
     * Types of the CUBA platform and java.time that a generated DataGrid column may have.
     */
    public enum CubaDatatype implements Datatype {
        Component("com.telsaria.cuba.gui.components", "Component", "Component"),

        Icon("com.telsaria.cuba.gui.icons", "Icons.Icon", "Icon"),

        LocalDate("java.time", "LocalDate", "LocalDate"),

        LocalDateTime("java.time", "LocalDateTime", "LocalDateTime");

        private String packageName;
        private String className;
        private String label;

        CubaDatatype(String packageName, String className, String label) {
            this.packageName = packageName;
            this.className = className;
            this.label = label;
        }

        public String getFqn() {
            return packageName + "." + className;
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

        @Override
        public String toString() {
            return label;
        }
    }
}
