/*
 * Supplies MySQL connection settings: a fixed driver class, default credentials, a localhost URL
 * with query parameters, and a driver artifact chosen through PlatformVersion.platform_7_1_plus.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.PlatformVersion;

public class MySqlDbProperties extends DbProperties {

    private static final String NEW_DRIVER_VERSION = "mysql:mysql-connector-java:8.0.15";

    public static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

    public MySqlDbProperties() {
        this.dbType = DbType.MYSQL;
        this.user = "cuba";
        this.password = "cuba";
        // The default parameters are query-style and disable SSL, allow multiple statements per
        // query and set the server time zone to UTC.
        setUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true&serverTimezone=UTC");
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // A null projects group gets the older 5.1.46 connector.
        if (baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup)) {
            return NEW_DRIVER_VERSION;
        } else {
            return "mysql:mysql-connector-java:5.1.46";
        }
    }
}
