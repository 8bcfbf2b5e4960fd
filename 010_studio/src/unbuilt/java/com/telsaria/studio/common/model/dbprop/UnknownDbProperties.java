package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DatabaseType;

public class UnknownDbProperties extends DbProperties {

    public UnknownDbProperties() {
        this.dbType = DatabaseType.unknown;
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
