/*
 * Placeholder kind with no script support: every pattern method and every current-line method
 * returns null, so callers must check for null before using them. getSchema throws instead. This
 * kind never treats an exception as a missing database, and it keeps the base identifier-case and
 * timeout defaults.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;

import java.sql.SQLException;

class UnknownDbType extends DbType {
    private static final String ID = "unknown";

    UnknownDbType() {
        super("Unknown", ID);
    }

    @Override
    public DbProperties createDbProperties() {
        return new UnknownDbProperties();
    }

    @Override
    public String getPrevDriverVarPattern() {
        // Returns null instead of a pattern, as do the other pattern and line methods below.
        return null;
    }

    @Override
    public String getPrevJdbcDepPattern(String studioVersion) {
        return null;
    }

    @Override
    public String getPrevTestRuntimePattern(String studioVersion) {
        return null;
    }

    @Override
    public String getCurrDriverVar(BaseProjectsGroup baseProjectsGroup, String studioVersion, DbProperties dbProperties) {
        return null;
    }

    @Override
    public String getCurrJdbcDep(String studioVersion, DbProperties dbProperties) {
        return null;
    }

    @Override
    public String getCurrTestRuntime(String studioVersion, DbProperties dbProperties) {
        return null;
    }

    @Override
    public boolean isNonexistentDatabaseException(SQLException e) {
       return false;
    }

    @Override
    public String getSchema(DbProperties dbProperties) {
        // Throws rather than returning null, so a schema lookup must not be reached for this kind.
        throw new UnsupportedOperationException("Unsupported database");
    }
}
