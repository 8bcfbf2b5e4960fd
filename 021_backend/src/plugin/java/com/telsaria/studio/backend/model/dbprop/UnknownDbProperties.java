package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

/**
 * Placeholder properties for an unrecognised type. Driver and dependency are the literal
 * "unknown".
 */
public class UnknownDbProperties extends DbProperties {

    public UnknownDbProperties() {
        this.dbType = DbType.UNKNOWN;
        setUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "unknown";
    }

    @Override
    public String getUrlPrefix() {
        // A placeholder prefix, so a URL can still be formed for an unknown type.
        return "jdbc:unknown://";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "unknown";
    }
}
