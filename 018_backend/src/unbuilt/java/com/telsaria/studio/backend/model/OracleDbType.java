/*
 * Describes Oracle Database, which folds unquoted identifiers to upper case and uses the
 * upper-cased user name as the schema. Its driver variable points to a jar file under a tomcat
 * directory property instead of holding a quoted dependency string. The name of that property
 * depends on the studio version.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

class OracleDbType extends DbType {

    public static final String ID = "oracle";

    OracleDbType() {
        super("Oracle Database", ID,null);
    }

    @Override
    public boolean isDependencyInQuotes() {
        // Overridden to false; no other kind shown does so.
        return false;
    }

    @Override
    public DbProperties createDbProperties() {
        return new OracleDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Matches anything after the equals sign, so the files(...) form built below is found too.
        return "def\\s+" + ID + "\\s*=.+";
    }

    @Override
    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String studioVersion, DbProperties dbProperties) {
        String tomcatDirRefactorVer = "5.999-SNAPSHOT";
        // Versions above 5.999-SNAPSHOT use cuba.tomcat.dir and older ones use tomcatDir. An older
        // version therefore gives def oracle = files("$tomcatDir/lib/ojdbc6.jar").
        String tomcatDirProperty = PlatformVersion.compare(studioVersion, tomcatDirRefactorVer) > 0 ?
                "cuba.tomcat.dir" : "tomcatDir";
        return "def " + ID + " = files(\"$" + tomcatDirProperty + "/lib/ojdbc6.jar\")";
    }

    @Override
    public boolean matchDbIdentifierCase(String dbIdentifier) {
        return StringUtils.isNotBlank(dbIdentifier) && dbIdentifier.toUpperCase().equals(dbIdentifier);
    }

    @Override
    public String convertDbIdentifierCase(String dbIdentifier) {
        // A null input becomes an empty string before trimming. A name that needs quotes keeps its
        // case; any other is upper-cased, so emp becomes EMP.
        String trimmedIdentifier = DbIdentifierHelper.trimEscapeQuotes(Strings.nullToEmpty(dbIdentifier), true);

        // the quoting check looks at the identifier as given, before its quotes are trimmed
        return DbIdentifierHelper.identifierNeedsQuotes(this, dbIdentifier)
                ? trimmedIdentifier
                : trimmedIdentifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        // Both the SQL state and the error code must match before this counts as a missing
        // database.
        return "72000".equals(e.getSQLState())
                && e.getErrorCode() == 1017;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        // The user name is upper-cased, so scott gives SCOTT; getUser() must not return null here.
        return dbProperties.getUser().toUpperCase();
    }
}
