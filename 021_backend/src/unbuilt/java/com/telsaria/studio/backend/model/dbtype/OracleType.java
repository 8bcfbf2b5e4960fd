/*
 * Oracle variant of DbType that writes and finds a build-script variable pointing to the driver
 * jar in the server lib folder. It treats upper case as the native identifier case and derives the
 * schema from the user name. Its missing-database check requires both the SQL state and the error
 * code.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class OracleType extends DbType {

    public static final String ID = "oracle";

    OracleType() {
        super("Oracle Database", ID, ID, "jdbc:oracle:thin:@//", null, null, null);
    }

    @Override
    public boolean isDependencyInQuotes() {
        return false;
    }

    @Override
    public DbProperties createDbProperties() {
        return new OracleDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        return "def\\s+oracle\\s*=.+";
    }

    @Override
    public String getCurrDriverVar(BaseProjectsGroup projectsGroup,
                                   String platformVersion, @NotNull DbProperties dbProperties) {
        // Above '5.999-SNAPSHOT' the dotted property name is interpolated and otherwise tomcatDir
        // is used. For example, an older version yields def oracle = files("$tomcatDir/lib/...").
        String tomcatDir = PlatformVersion.compare(platformVersion, "5.999-SNAPSHOT") > 0 ? "cuba.tomcat.dir" : "tomcatDir";
        return "def oracle = files(\"$" + tomcatDir + "/lib/ojdbc6.jar\")";
    }

    @Override
    public boolean matchDbIdentifierCase(String identifier) {
        // 'ORDERS' matches, while 'Orders', an empty string and null do not.
        return StringUtil.isNotEmpty(identifier) && identifier.equals(identifier.toUpperCase());
    }

    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        return identifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return "72000".equals(e.getSQLState()) && e.getErrorCode() == 1017;
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        // A user 'app_user' gives the schema 'APP_USER', which fits the upper-case convention used
        // above.
        return dbProperties.getUser().toUpperCase();
    }
}
