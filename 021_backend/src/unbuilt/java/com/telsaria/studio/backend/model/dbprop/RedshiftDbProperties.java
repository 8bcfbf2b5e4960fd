/*
 * Holds Redshift settings: a fixed type, default credentials, driver class and dependency, and a
 * localhost URL whose default database is dev rather than db.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

import org.jetbrains.annotations.NotNull;

public class RedshiftDbProperties extends DbProperties {

    public RedshiftDbProperties() {
        this.dbType = DbType.REDSHIFT;
        this.user = "cuba";
        this.password = "cuba";
        setUrl("localhost", "dev", "");
    }

    @Override
    public String getDriver() {
        return "com.amazon.redshift.jdbc.Driver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "com.amazon.redshift:redshift-jdbc42:1.2.20.1043";
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        // Replaces the inherited timestamp type with "timestamp".
        return "timestamp";
    }
}
