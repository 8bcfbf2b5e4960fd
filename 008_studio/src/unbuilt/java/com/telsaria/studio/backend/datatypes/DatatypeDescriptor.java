/*
 * Holds one datatype entry as read by the registry: its datatype class, resolved name, Java type,
 * SQL type and the source kind it came from. The TypeInfo methods describe the Java type, while
 * the label is the simple name of the datatype class.
 */
package com.telsaria.studio.backend.datatypes;

import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.TypeInfo;

public class DatatypeDescriptor implements TypeInfo {
    private static final String OTHER = "other";

    private final String javaType;
    private final String classAttribute;
    private final String name;
    private final String sqlType;
    private final DatatypeKind kind;

    public DatatypeDescriptor(String fqn, String name, String javaType, String sqlType, DatatypeKind kind) {
        this.javaType = javaType;
        this.classAttribute = fqn;
        this.name = name;
        this.sqlType = sqlType;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String getPackageName() {
        // The Java type is parsed again on each call; nothing is cached.
        return TypeName.parse(javaType).getPackageName();
    }

    @Override
    public String getClassName() {
        return TypeName.parse(javaType).getClassName();
    }

    @Override
    public String getFqn() {
        return javaType;
    }

    @Override
    public String getLabel() {
        return getLabelText();
    }

    public String getLabelText() {
        return TypeName.parse(classAttribute).getClassName();
    }

    public DatatypeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getClassAttribute() {
        return classAttribute;
    }

    public boolean isCustom() {
        // Only an SQL type equal to other, ignoring case, counts as not custom; an empty or null
        // SQL type counts as custom.
        return !OTHER.equalsIgnoreCase(sqlType);
    }
}
