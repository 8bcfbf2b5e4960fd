/*
 * Holds one registered datatype: the datatype implementation class, the Java value type it
 * handles, its resolved name, its SQL type and the file it came from. Package, class name and fqn
 * describe the Java value type, while the simple name and label come from the datatype class.
 */
package com.telsaria.studio.backend.entity.datatype;

import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.model.DataType;

public class Datatype implements DataType {

    private static final String OTHER_SQL_TYPE = "other";

    /**
     * Set from the constructor's javaClass argument, so fqn is the value type, not datatypeClass.
     */
    private final String fqn;
    private final String datatypeClass;
    private final String name;
    private final String sqlType;
    private final DatatypeSource kind;

    public Datatype(String datatypeClass, String simpleName, String javaClass, String sqlType,
                    DatatypeSource kind) {
        this.fqn = javaClass;
        this.datatypeClass = datatypeClass;
        this.name = simpleName;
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
        return ClassNameUtils.parse(fqn).getPackageName();
    }

    @Override
    public String getClassName() {
        return ClassNameUtils.parse(fqn).getSimpleName();
    }

    @Override
    public String getFqn() {
        return fqn;
    }

    @Override
    public String getLabel() {
        return getSimpleName();
    }

    public String getSimpleName() {
        return ClassNameUtils.parse(datatypeClass).getSimpleName();
    }

    public DatatypeSource getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getDatatypeClass() {
        return datatypeClass;
    }

    /**
     * Only the value other, in any letter case, means there is no SQL type: OTHER gives false,
     * while varchar gives true.
     */
    public boolean hasSqlType() {
        return !OTHER_SQL_TYPE.equalsIgnoreCase(sqlType);
    }
}
