/*
 * Supplies the MySQL driver, URL prefix and dependency, and a constructor setting default
 * credentials and a localhost URL for database "db".
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

/**
 * MySQL DB properties
 */
public class MySqlDbProperties
        extends DbProperties {

    public MySqlDbProperties() {
        dbType = DbType.MYSQL;
        user = "cuba";
        password = "cuba";
        // Unlike the other types, the default URL carries query options, passed as the connection
        // params argument.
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
        return "mysql:mysql-connector-java:5.1.46";
    }
}
