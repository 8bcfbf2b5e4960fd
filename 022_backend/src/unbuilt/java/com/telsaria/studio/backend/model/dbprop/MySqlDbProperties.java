/*
 * Holds MySQL connection settings, with default credentials, a localhost url and a fixed connector
 * dependency, and relies on the inherited setUrl to build the url.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;

public class MySqlDbProperties extends DbProperties {
    public MySqlDbProperties() {
        dbType = DbType.MYSQL;
        user = "cuba";
        password = "cuba";
        // Extra params form a query string beginning with '?', here turning SSL off, allowing
        // multiple statements per query and setting the server time zone to UTC.
        setUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true&serverTimezone=UTC");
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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "mysql:mysql-connector-java:5.1.46";
    }
}
