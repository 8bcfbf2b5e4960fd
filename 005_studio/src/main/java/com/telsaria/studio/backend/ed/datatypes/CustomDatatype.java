/*
 * Represents one custom datatype read from either the datatypes descriptor or a metadata
 * descriptor. It holds the Java value type the datatype maps, the class that implements it, its
 * name, its SQL type and which descriptor it came from. The package, simple class name and label
 * are derived from the stored strings on each call.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.backend.model.Datatype;

import org.apache.commons.lang.StringUtils;

public class CustomDatatype implements Datatype {

    /**
     * Compared case-insensitively in isGenerateDdl.
     */
    private static final String OTHER_SQL_TYPE = "other";

    private final String javaFqn; //FQN, e.g.: "com.company.example.Email"
    private final String datatypeClass; //datatype FQN, e.g.: "com.company.example.EmailDatatype"
    private final String datatypeName; //datatype name, e.g.: "email"
    private final String sqlType;
    /**
     * The loader uses this to clear only one source's entries when that source is reloaded.
     */
    private final Location location;

    public enum Location {
        DATATYPES,
        METADATA
    }

    public CustomDatatype(String datatypeClass, String datatypeName, String javaFqn, String sqlType, Location location) {
        this.javaFqn = javaFqn;
        this.datatypeClass = datatypeClass;
        this.datatypeName = datatypeName;
        this.sqlType = sqlType;
        this.location = location;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String getPackageName() {
        return ClassName.from(javaFqn).getPackage();
    }

    @Override
    public String getClassName() {
        return ClassName.from(javaFqn).getSimple();
    }

    @Override
    public String getFqn() {
        return javaFqn;
    }

    @Override
    public String getLabel() {
        // A blank name falls back to the simple name of the datatype class, e.g. "EmailDatatype".
        return StringUtils.isNotBlank(getDatatypeName()) ? getDatatypeName() : getDatatypeSimpleClass();
    }

    public String getDatatypeSimpleClass() {
        return ClassName.from(datatypeClass).getSimple();
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getDatatypeClass() {
        return datatypeClass;
    }

    public boolean isGenerateDdl() {
        // Only "other", in any letter case, turns DDL off; a null or empty sqlType still gives
        // true.
        return !OTHER_SQL_TYPE.equalsIgnoreCase(sqlType);
    }
}
