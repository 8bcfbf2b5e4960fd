package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

/**
 * Supplies MySQL connection defaults and picks the driver dependency from the platform version of
 * the project group.
 */
public class MySqlDbProperties extends DbProperties {

    private static final String NEW_DRIVER_VERSION = "mysql:mysql-connector-java:8.0.15";

    public MySqlDbProperties() {
        dbType = DbType.MYSQL;
        user = "cuba";
        password = "cuba";
        // This query string is added to the URL, turning off SSL, allowing multiple queries and
        // setting the server timezone to UTC.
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
        // A null group or a platform below 7.1 gets the older connector; 7.1 and later get
        // NEW_DRIVER_VERSION.
        if (baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup)) {
            return NEW_DRIVER_VERSION;
        } else {
            return "mysql:mysql-connector-java:5.1.46";
        }
    }

}
