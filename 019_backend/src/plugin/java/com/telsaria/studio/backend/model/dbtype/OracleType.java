/*
 * Describes Oracle Database: upper-case identifiers, a schema taken from the login user, and a
 * login rejection counted as the missing-database signal.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.OracleDbProperties;
import com.intellij.openapi.util.text.StringUtil;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.apache.commons.lang3.StringUtils;

public class OracleType extends AbstractDbType {

    public static final String ID = "oracle";

    OracleType() {
        // Passing null for both connection-parameter markers leaves none defined for this type.
        super("Oracle Database", ID, ID, "jdbc:oracle:thin:@//", null, null, null);
    }

    protected OracleType(@NotNull String caption, @NotNull String cubaDbmsId, @Nullable String urlPrefix, @Nullable String dbmsVersion, @Nullable String connectionParamStart, @Nullable String connectionParamSeparator) {
        super(caption, ID, cubaDbmsId, urlPrefix, dbmsVersion, connectionParamStart, connectionParamSeparator);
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
    public boolean matchDbIdentifierCase(@Nullable String identifier) {
        // True only for a non-empty string of upper-case letters: "USERS" passes, while "users"
        // and "APP_1" fail because "_" and digits are not upper-case letters.
        return StringUtil.isNotEmpty(identifier) && StringUtils.isAllUpperCase(identifier);
    }

    @NotNull
    @Override
    public String convertDbIdentifierCase(@NotNull String identifier) {
        // Pairs with matchDbIdentifierCase: "users" becomes "USERS", which then matches.
        return identifier.toUpperCase();
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return "72000".equals(e.getSQLState()) && e.getErrorCode() == 1017; // invalid username/password
    }

    @Nullable
    @Override
    public String getSchema(DbProperties dbProperties) {
        // The schema follows the user name, so user "app" gives schema "APP".
        return dbProperties.getUser().toUpperCase();
    }
}
