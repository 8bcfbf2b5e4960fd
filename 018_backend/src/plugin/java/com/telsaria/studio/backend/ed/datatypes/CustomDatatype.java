package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.DbType;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A custom datatype declared in datatypes.xml or in a metadata file's datatypes element, with the
 * SQL type it maps to for each DBMS type (DatatypeManager collects them as DdlInfo).
 */
public class CustomDatatype implements Datatype {

    private static final String OTHER_SQL_TYPE = "other";

    private final String javaFqn; //FQN, e.g.: "com.company.example.Email"
    private final String datatypeClass; //datatype FQN, e.g.: "com.company.example.EmailDatatype"
    private final String datatypeName; //datatype name, e.g.: "email"
    private final Set<DdlInfo> ddlInfo;
    private boolean detectedByJavaType;

    public CustomDatatype(String datatypeClass, String datatypeName, String javaFqn, Set<DdlInfo> ddlInfo) {
        this.javaFqn = javaFqn;
        this.datatypeClass = datatypeClass;
        this.datatypeName = datatypeName;
        this.ddlInfo = ddlInfo;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    /**
     * The SQL type declared for the DBMS type, or null when none is.
     */
    @Nullable
    public String getSqlType(DbType dbType) {
        for (DdlInfo info : ddlInfo) {
            if (Objects.equals(info.getDbTypeId(), dbType.getId())) {
                return info.getSqlType();
            }
        }
        return null;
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
        // A blank name falls back to the simple datatype class name, e.g.
        // "com.company.example.EmailDatatype" gives "EmailDatatype".
        return StringUtils.isNotBlank(getDatatypeName()) ? getDatatypeName() : getDatatypeSimpleClass();
    }

    public String getDatatypeSimpleClass() {
        return ClassName.from(datatypeClass).getSimple();
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public String getDatatypeClass() {
        return datatypeClass;
    }

    /**
     * Whether the datatype is found from the Java type of the attribute, so that the attribute
     * needs no explicit datatype.
     */
    public boolean isDetectedByJavaType() {
        return detectedByJavaType;
    }

    public void setDetectedByJavaType(boolean detectedByJavaType) {
        this.detectedByJavaType = detectedByJavaType;
    }

    /**
     * DDL is skipped only for sqlType "other" of the store's DBMS type, in any letter case. A
     * missing sqlType still generates DDL.
     */
    public boolean isGenerateDdl(RdbmsStore store) {
        return !OTHER_SQL_TYPE.equalsIgnoreCase(getSqlType(store.getDbProperties().getType()));
    }

    /**
     * The SQL type of the datatype for one DBMS type.
     */
    public static class DdlInfo {
        private final String dbTypeId;
        private final String sqlType;

        public DdlInfo(String dbTypeId, String sqlType) {
            this.dbTypeId = dbTypeId;
            this.sqlType = sqlType;
        }

        public String getDbTypeId() {
            return dbTypeId;
        }

        public String getSqlType() {
            return sqlType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DdlInfo ddlInfo = (DdlInfo) o;
            return Objects.equals(dbTypeId, ddlInfo.dbTypeId) && Objects.equals(sqlType, ddlInfo.sqlType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dbTypeId, sqlType);
        }
    }
}
