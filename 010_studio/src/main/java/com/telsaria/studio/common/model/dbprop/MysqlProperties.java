/*
 * Gives the MYSQL type its default credentials and default URL, and names its driver class, URL
 * scheme and dependency coordinate.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class MysqlProperties extends DbProperties {

    public MysqlProperties() {
        this.dbType = DbType.MYSQL;
        this.user = "cuba";
        this.password = "cuba";

        // The default parameters disable SSL and allow several statements per call; the leading
        // '?' is how this URL scheme starts its parameters.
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
