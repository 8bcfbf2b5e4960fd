/*
 * Holds PostgreSQL settings: a fixed type, default credentials and a localhost URL for database db
 * with no parameters.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.PlatformVersion;

public class PostgresDbProperties extends DbProperties {

    public static final String NEW_DRIVER_VERSION = "org.postgresql:postgresql:42.2.9";

    public PostgresDbProperties() {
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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // The threshold here is platform_7_0_plus, one step lower than the MySQL and SQL Server
        // classes use. A null group gets the 9.4 driver.
        return baseProjectsGroup != null && PlatformVersion.platform_7_0_plus(baseProjectsGroup) ?
                NEW_DRIVER_VERSION :
                "org.postgresql:postgresql:9.4.1212";
    }

}
