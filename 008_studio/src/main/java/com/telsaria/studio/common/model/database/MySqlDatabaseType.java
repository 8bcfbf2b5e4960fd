/*
 * Describes a MySQL connection: default "cuba" credentials, a localhost URL with default query
 * options, and the driver class, URL prefix and dependency coordinates.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class MySqlDatabaseType extends DbProperties {

    public MySqlDatabaseType() {
        this.dbType = DbType.MYSQL;
        this.user = "cuba";
        this.password = "cuba";
        // The params argument carries the default driver options, which disable SSL and allow
        // several statements in one query.
        setUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true");
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:mysql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "mysql:mysql-connector-java:5.1.38";
    }

}
