/*
 * Database properties for an unrecognised database type: the type is UNKNOWN, a placeholder URL is
 * built from host "localhost" and name "db", and both the driver and the JDBC driver dependency
 * report the literal "unknown".
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;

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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "unknown";
    }
}
