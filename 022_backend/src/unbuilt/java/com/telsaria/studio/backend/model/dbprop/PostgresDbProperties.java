/*
 * Holds PostgreSQL connection settings, with default credentials and a localhost url, and picks
 * the JDBC driver dependency based on the project group's platform version.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

public class PostgresDbProperties extends DbProperties {
    public static final String NEW_DRIVER_VERSION = "org.postgresql:postgresql:42.2.4";

    public PostgresDbProperties() {
        dbType = DbType.POSTGRES;
        user = "cuba";
        password = "cuba";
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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // A null group, or one for which platform_7_0_plus is false, gets the older 9.4.1212
        // driver; otherwise it gets NEW_DRIVER_VERSION.
        return baseProjectsGroup != null && PlatformVersion.platform_7_0_plus(baseProjectsGroup)
                ? NEW_DRIVER_VERSION
                : "org.postgresql:postgresql:9.4.1212";
    }
}
