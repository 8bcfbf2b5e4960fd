package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class UnknownDbProperties extends DbProperties  {

    /**
     * Placeholder values, so an unrecognised type still returns non-null driver, prefix and
     * dependency strings.
     */
    public UnknownDbProperties() {
        dbType = DbType.UNKNOWN;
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
