package com.telsaria.studio.backend.ed.datatypes;

import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbtype.DbType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A custom datatype of the project, declared in datatypes.xml or in a metadata file's datatypes
 * element, with its SQL type per database (DdlInfo).
 * <p>
 * The plug-in's version: the web studio builds 005's copy, which holds one SQL type for all
 * databases; the plug-in's DatatypeManager collects one per database type.
 */
public class CustomDatatype implements Datatype {

    private static final String OTHER_SQL_TYPE = "other";

    private final String datatypeClass; //datatype FQN, e.g.: "com.company.example.EmailDatatype"
    private final String datatypeName; //datatype name, e.g.: "email"
    private final String javaFqn; //FQN, e.g.: "com.company.example.Email"
    private final Set<DdlInfo> ddlInfo;
    private boolean detectedByJavaType;

    public CustomDatatype(String datatypeClass, String datatypeName, String javaFqn, Set<DdlInfo> ddlInfo) {
        this.datatypeClass = datatypeClass;
        this.datatypeName = datatypeName;
        this.javaFqn = javaFqn;
        this.ddlInfo = ddlInfo == null ? Collections.emptySet() : new HashSet<>(ddlInfo);
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public String getDatatypeClass() {
        return datatypeClass;
    }

    public String getDatatypeSimpleClass() {
        return ClassName.from(datatypeClass).getSimple();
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
        // A blank name falls back to the simple datatype class name.
        return StringUtils.isNotBlank(getDatatypeName()) ? getDatatypeName() : getDatatypeSimpleClass();
    }

    public Set<DdlInfo> getDdlInfo() {
        return Collections.unmodifiableSet(ddlInfo);
    }

    /**
     * The SQL type declared for the database type, or null. The entry is looked up by the keys the
     * DatatypeManager stores it under: "dbmsId-version", the dbms id, then the DbType's own id.
     */
    @Nullable
    public String getSqlType(DbType dbType) {
        if (dbType == null) {
            return null;
        }
        String[] keys = {dbType.getCubaDbmsId() + "-" + dbType.getDbmsVersion(), dbType.getCubaDbmsId(), dbType.getId()};
        for (String key : keys) {
            for (DdlInfo info : ddlInfo) {
                if (Objects.equals(info.getDbTypeId(), key)) {
                    return info.getSqlType();
                }
            }
        }
        return null;
    }

    /**
     * DDL is skipped only where the store's database maps the datatype to sqlType "other" (any
     * letter case); a datatype without a SQL type for that database still generates DDL.
     */
    public boolean isGenerateDdl(RdbmsStore store) {
        DbType dbType = store == null || store.getDbProperties() == null ? null : store.getDbProperties().getType();
        return !OTHER_SQL_TYPE.equalsIgnoreCase(getSqlType(dbType));
    }

    /**
     * True when the datatype is declared in the global module, so that the platform finds it by
     * the attribute's Java type and the MetaProperty annotation need not name it.
     */
    public boolean isDetectedByJavaType() {
        return detectedByJavaType;
    }

    public void setDetectedByJavaType(boolean detectedByJavaType) {
        this.detectedByJavaType = detectedByJavaType;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * The SQL type of the datatype for one database type.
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DdlInfo ddlInfo = (DdlInfo) o;
            return Objects.equals(dbTypeId, ddlInfo.dbTypeId) && Objects.equals(sqlType, ddlInfo.sqlType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dbTypeId, sqlType);
        }
    }
}
