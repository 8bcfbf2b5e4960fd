/*
 * Lists the basic and collection Java types the model knows, each with a package, a simple class
 * name and a display label. Lookups by class name or by label scan the entries in declaration
 * order and return null when nothing matches. BasicDatatype also carries a lower-case short name.
 */
package com.telsaria.studio.common.model;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class Datatypes {

    public static final String JAVA_SQL_DATE = "java.sql.Date";
    public static final String JAVA_SQL_TIME = "java.sql.Time";
    public static final String DATE_LABEL = "Date";
    public static final String TIME_LABEL = "Time";

    /**
     * Date, DateTime and Time share package java.util and class Date and differ only in label and
     * name, so a class-name lookup cannot tell them apart.
     */
    public enum BasicDatatype implements ClassInfo {
        BigDecimal("java.math", "BigDecimal", "BigDecimal", "decimal"),
        Boolean("java.lang", "Boolean", "Boolean", "boolean"),
        ByteArray("java.lang", "byte[]", "ByteArray", "byteArray"),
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

        @Override
        public String getFqn() {
            // Joins package and class with a dot, so BigDecimal gives java.math.BigDecimal.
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

        @Nullable
        public static BasicDatatype getByClassname(String classname) {
            // Compares the simple class name, not the qualified one, so "java.util.Date" finds
            // nothing. Because the scan follows declaration order, "Date" always returns Date,
            // never DateTime or Time, and a null argument returns null.
            for (BasicDatatype bdt : BasicDatatype.values()) {
                if (bdt.getClassName().equals(classname)) {
                    return bdt;
                }
            }
            return null;
        }

        @Nullable
        public static BasicDatatype getByLabel(String label) {
            // Labels differ between entries, so this lookup can tell the three date entries apart:
            // "DateTime" returns DateTime.
            for (BasicDatatype bdt : BasicDatatype.values()) {
                if (bdt.getLabel().equals(label)) {
                    return bdt;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * For every entry the class name and the label are the same text, so both lookups accept the
     * same input.
     */
    public enum CollectionDatatype implements ClassInfo {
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

        @Nullable
        public static CollectionDatatype getByClassname(String classname) {
            // Only simple names match, so "java.util.Set" returns null.
            for (CollectionDatatype cdt : CollectionDatatype.values()) {
                if (cdt.getClassName().equals(classname)) {
                    return cdt;
                }
            }
            return null;
        }

        @Nullable
        public static CollectionDatatype getByLabel(String label) {
            for (CollectionDatatype cdt : CollectionDatatype.values()) {
                if (cdt.getLabel().equals(label)) {
                    return cdt;
                }
            }
            return null;
        }

        public static List<CollectionDatatype> getTypes(boolean extended) {
            // The extended list adds LinkedHashSet to Set, List and Collection, in declaration
            // order. Both results come from Arrays.asList and have a fixed size, so adding or
            // removing an element throws.
            if (extended) {
                return Arrays.asList(CollectionDatatype.values());
            }

            return Arrays.asList(CollectionDatatype.Set, CollectionDatatype.List, CollectionDatatype.Collection);
        }
    }
}
