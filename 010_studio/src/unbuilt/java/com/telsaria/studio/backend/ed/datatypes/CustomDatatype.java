/*
 * Describes one custom datatype as an immutable record. It holds the datatype class, an optional
 * id, the Java type's fully qualified name, the SQL type and the source it was loaded from, and
 * exposes package and class names derived from that Java type.
 */
package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.model.ClassInfo;

import org.apache.commons.lang.StringUtils;

public class CustomDatatype implements ClassInfo {

    /**
     * An SQL type equal to this value, in any case, means the datatype has no SQL type of its own.
     */
    private static final String OTHER_SQL_TYPE = "other";

    private final String customClass;
    private final String id;
    private final String sqlType;
    private final String fqn;
    private final Location location;

    public CustomDatatype(String customClass, String id, String fqn, String sqlType, Location location) {
        this.fqn = fqn;
        this.customClass = customClass;
        this.id = id;
        this.sqlType = sqlType;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String getPackageName() {
        // The fqn is re-parsed on each call; nothing is cached.
        return ClassNames.parse(fqn).getPackageName();
    }

    @Override
    public String getClassName() {
        return ClassNames.parse(fqn).getClassName();
    }

    @Override
    public String getFqn() {
        return fqn;
    }

    @Override
    public String getLabel() {
        // A blank id falls back to the simple name of the datatype class, so class
        // a.b.MoneyDatatype with no id is labelled MoneyDatatype.
        return StringUtils.isNotBlank(getId()) ? getId() : getCustomClassSimpleName();
    }

    public String getCustomClassSimpleName() {
        return ClassNames.parse(customClass).getClassName();
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getCustomClass() {
        return customClass;
    }

    /**
     * A null or empty sqlType also counts as having a type, because equalsIgnoreCase returns false
     * for both.
     */
    public boolean hasSqlType() {
        return !OTHER_SQL_TYPE.equalsIgnoreCase(sqlType);
    }
}
