/*
 * Defines the Java types a model attribute can take, all implementing Datatype: eleven basic value
 * types and four collection types as enum constants, plus a single Character type. Each type
 * reports a package, a simple class name, a fully qualified name built as package + "." + class,
 * and a display label. The static lookups scan constants in declaration order and return the first
 * match, or null when nothing matches. Date, DateTime and Time all resolve to java.util.Date, so
 * only the label and short name tell them apart.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class Datatypes {

    /**
     * Class names for the java.sql date and time types, kept separate from BasicDatatype, whose
     * Date, DateTime and Time constants all point at java.util.
     */
    public static final String SQL_DATE_FQN = "java.sql.Date";
    public static final String SQL_TIME_FQN = "java.sql.Time";

    public static final String SQL_DATE_CLASS_NAME = "Date";
    public static final String SQL_TIME_CLASS_NAME = "Time";

    /**
     * Besides the label, each constant carries a lowercase short name that getName returns; it
     * differs from the enum's own name(), for example Integer gives "int" and BigDecimal gives
     * "decimal".
     */
    public enum BasicDatatype implements Datatype {
        BigDecimal("java.math", "BigDecimal", "BigDecimal", "decimal"),
        Boolean("java.lang", "Boolean", "Boolean", "boolean"),
        /**
         * Declared with package "java.lang" and class "byte[]", so getFqn yields
         * "java.lang.byte[]".
         */
        ByteArray("java.lang", "byte[]", "ByteArray", "byteArray"),
        Date("java.util", "Date", "Date", "date"),
        /**
         * Shares package and class with Date, so getFqn gives "java.util.Date" for Date, DateTime
         * and Time alike.
         */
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

        BasicDatatype(String packageName, String classname, String label, String name) {
            this.packageName = packageName;
            this.className = classname;
            this.label = label;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String getFqn() {
            // For example BigDecimal gives "java.math.BigDecimal" and UUID gives "java.util.UUID".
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
            for (BasicDatatype t : values()) {
                if (t.getClassName().equals(classname)) {
                    return t;
                }
            }

            return null;
        }

        @Nullable
        public static BasicDatatype getByLabel(String label) {
            for (BasicDatatype t : values()) {
                if (t.getLabel().equals(label)) {
                    return t;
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
     * Every collection constant uses the same text for its class name and label, so getByClassname
     * and getByLabel accept the same inputs.
     */
    public enum CollectionDatatype implements Datatype {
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
        public static CollectionDatatype getByClassname(String className) {
            for (CollectionDatatype t : values()) {
                if (t.getClassName().equals(className)) {
                    return t;
                }
            }

            return null;
        }

        @Nullable
        public static CollectionDatatype getByLabel(String label) {
            for (CollectionDatatype t : values()) {
                if (t.getLabel().equals(label)) {
                    return t;
                }
            }

            return null;
        }

        /**
         * With true, all four constants come back in declaration order; with false, LinkedHashSet
         * is left out. Both results come from Arrays.asList and are fixed-size.
         */
        public static List<CollectionDatatype> getTypes(boolean isNonPersistent) {
            if (isNonPersistent) {
                return Arrays.asList(values());
            }

            return Arrays.asList(Set, List, Collection);
        }
    }

    /**
     * Single instance reached through VALUE, since the constructor is private. Unlike the enums it
     * is Comparable, ordering by fully qualified name.
     */
    public static class CharDatatype implements Datatype, Comparable<Datatype> {
        public static CharDatatype VALUE = new CharDatatype();

        @Override
        public String getPackageName() {
            return "java.lang";
        }

        @Override
        public String getClassName() {
            return "Character";
        }

        @Override
        public String getFqn() {
            return "java.lang.Character";
        }

        @Override
        public String getLabel() {
            return "Character";
        }

        private CharDatatype() {
        }

        @Override
        public int compareTo(Datatype o) {
            // ObjectUtils.compare puts null before any string, so a Datatype whose getFqn returns
            // null sorts ahead of this one; a null argument throws from o.getFqn().
            return ObjectUtils.compare(getFqn(), o.getFqn());
        }
    }
}
