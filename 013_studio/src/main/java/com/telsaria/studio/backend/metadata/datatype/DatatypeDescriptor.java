/*
 * Describes one datatype entry: it keeps the datatype class name, a registry name, the Java value
 * type and an SQL type, and exposes them through the class identity contract. Package, class name
 * and FQN are taken from the Java value type, while the label and toString come from the datatype
 * class's simple name, so the two can differ.
 */
package com.telsaria.studio.backend.metadata.datatype;

import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.ClassIdentity;

public class DatatypeDescriptor implements ClassIdentity {

    private final String javaType;
    private final String classFqn;
    private final String name;
    private final String sqlType;

    /**
     * The argument order is class, name, javaType, sqlType, which differs from the field order;
     * DatatypeRegistry.reload passes them in this order.
     */
    public DatatypeDescriptor(String classFqn, String name, String javaType, String sqlType) {
        this.javaType = javaType;
        this.classFqn = classFqn;
        this.name = name;
        this.sqlType = sqlType;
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
        return QualifiedName.ofQualified(javaType).getPackageName();
    }

    @Override
    public String getClassName() {
        return QualifiedName.ofQualified(javaType).getSimpleName();
    }

    @Override
    public String getFqn() {
        return javaType;
    }

    @Override
    public String getLabel() {
        return getClassSimpleName();
    }

    public String getClassSimpleName() {
        return QualifiedName.ofQualified(classFqn).getSimpleName();
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getClassFqn() {
        return classFqn;
    }
}
