/*
 * Fallback connection description whose driver and dependency are the placeholder "unknown". It
 * sets no user or password, which leaves those at the base class values, and it still builds a
 * localhost URL.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class UnknownDatabaseType extends DbProperties {

    public UnknownDatabaseType() {
        this.dbType = DbType.UNKNOWN;
        setUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "unknown";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:unknown://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "unknown";
    }

}
