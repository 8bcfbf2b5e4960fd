/*
 * Gives the POSTGRES type its default credentials and default URL, and names the driver class, URL
 * scheme and dependency coordinate used to connect and to declare the driver.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class PostgresProperties extends DbProperties {

    public PostgresProperties() {
        this.dbType = DbType.POSTGRES;
        this.user = "cuba";
        this.password = "cuba";

        setUrl("localhost", "db", "");
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:postgresql://";
    }

    @Override
    public String getJdbcDriverDependency() {
        return "org.postgresql:postgresql:9.4.1212";
    }
}
