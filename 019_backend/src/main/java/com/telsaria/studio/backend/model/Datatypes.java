package com.telsaria.studio.backend.model;

/**
 * Datatypes beyond the basic Java types of Datatypes$BasicDatatype.
 */
public class Datatypes {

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
