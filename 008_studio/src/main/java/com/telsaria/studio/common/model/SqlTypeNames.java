/*
 * Holds string constants pairing the java.sql Date and Time class names with their labels.
 */
package com.telsaria.studio.common.model;

public class SqlTypeNames {

    public static final String JAVA_SQL_DATE = "java.sql.Date";
    public static final String JAVA_SQL_TIME = "java.sql.Time";

    public static final String DATE_LABEL = "Date";
    public static final String TIME_LABEL = "Time";
}
