/*
 * Holds MariaDB connection settings: the type, default credentials, driver class, build dependency
 * and timestamp column type are all fixed. The constructor builds a localhost URL for database db
 * with parameters that turn off SSL, allow several statements per query and pin the server
 * timezone to UTC.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

import org.jetbrains.annotations.NotNull;

public class MariaDbProperties extends DbProperties {

    public MariaDbProperties() {
        this.dbType = DbType.MARIA;
        this.user = "cuba";
        this.password = "cuba";
        setUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true&serverTimezone=UTC");
    }

    @Override
    public String getDriver() {
        return "org.mariadb.jdbc.Driver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "org.mariadb.jdbc:mariadb-java-client:2.4.1";
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        // Replaces the inherited timestamp type with "datetime".
        return "datetime";
    }
}
