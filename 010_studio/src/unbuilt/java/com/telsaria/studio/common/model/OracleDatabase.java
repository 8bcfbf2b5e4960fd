/*
 * Database type for Oracle, with no DBMS version, dependency notation without quotes, and
 * identifiers and schema names in upper case. It also builds the build-script line that points the
 * driver variable at a jar under a directory named by a version-dependent property.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.dbprop.OracleProperties;

import java.sql.SQLException;

import javax.annotation.Nullable;

class OracleDatabase extends DatabaseType {
    public static final String TYPE_CODE = "oracle";

    OracleDatabase() {
        super("Oracle Database", TYPE_CODE, null);
    }

    @Override
    public boolean isDependencyInQuotes() {
        return false;
    }

    @Override
    public DbProperties createDriverConfig(Project project) {
        return new OracleProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        return "def\\s+oracle\\s*=.+";
    }

    @Override
    public String driverVarDeclaration(String cubaVersion, DbProperties dbProperties) {
        // Versions strictly after 5.999-SNAPSHOT use cuba.tomcat.dir and older ones use tomcatDir.
        // For a newer version the line reads def oracle =
        // files("\$cuba.tomcat.dir/lib/ojdbc6.jar").
        String tomcatDirProp = ProjectUtils.compareVersions(cubaVersion, "5.999-SNAPSHOT") > 0 ? "cuba.tomcat.dir" : "tomcatDir";
        return "def oracle = files(\"\\$" + tomcatDirProp + "/lib/ojdbc6.jar\")";
    }

    @Override
    public String normalizeIdentifier(String name) {
        // A null name becomes empty text before conversion. The quoted check still looks at the
        // raw name, so quoted identifiers keep their case and all others are uppercased.
        String fixed = ColumnNames.convertName(Strings.nullToEmpty(name), true);
        if (ColumnNames.isQuoted(name)) {
            return fixed;
        }
        return fixed.toUpperCase();
    }

    @Override
    public boolean isTransientError(SQLException sqlException) {
        // The SQL state and the vendor code must both match.
        return "72000".equals(sqlException.getSQLState()) && sqlException.getErrorCode() == 1017;
    }

    @Nullable
    @Override
    public String getDefaultSchema(DbProperties dbProperties) {
        // The default schema is the user name in upper case.
        return dbProperties.getUser().toUpperCase();
    }
}
