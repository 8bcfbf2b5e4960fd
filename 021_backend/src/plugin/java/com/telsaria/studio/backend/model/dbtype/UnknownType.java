/*
 * Fallback database type for connections whose kind is not recognised. It builds
 * UnknownDbProperties and answers every build-script pattern query and current-line query with
 * null. Its exception check never reports a missing database, and its schema lookup is refused
 * outright, so callers must not call getSchema with this type.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class UnknownType extends AbstractDbType {

    private static final String ID = "unknown";

    UnknownType() {
        // Caption and both id slots are fixed, and the remaining four arguments are all null, so
        // no URL prefix or version is attached.
        super("Unknown", ID, ID, null, null, null, null);
    }

    @Override
    public DbProperties createDbProperties() {
        return new UnknownDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        return null;
    }

    @Override
    public String getPrevJdbcDepPattern(String platformVersion) {
        return null;
    }

    @Override
    public String getPrevTestRuntimePattern(String platformVersion) {
        return null;
    }

    @Override
    public String getCurrDriverVar(BaseProjectsGroup projectsGroup, String platformVersion,
                                   @NotNull DbProperties dbProperties) {
        return null;
    }

    @Override
    public String getCurrJdbcDep(String platformVersion, @NotNull DbProperties dbProperties) {
        return null;
    }

    @Override
    public String getCurrTestRuntime(String platformVersion, @NotNull DbProperties dbProperties) {
        return null;
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
        return false;
    }

    @Override
    public String getSchema(DbProperties dbProperties) {
        // Throws rather than returning null, so a caller gets an error instead of a null schema.
        throw new UnsupportedOperationException("Unsupported database");
    }
}
