package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

/**
 * Supplies PostgreSQL connection defaults and picks the driver dependency from the platform
 * version of the project group.
 */
public class PostgresDbProperties extends DbProperties {

    public static final String NEW_DRIVER_VERSION = "org.postgresql:postgresql:42.2.5";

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
    public String getUrlPrefix() {
        return "jdbc:postgresql://";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // Checks for 7.0 here, not 7.1: a null group or an older platform gets the older driver.
        if (baseProjectsGroup != null && PlatformVersion.platform_7_0_plus(baseProjectsGroup)) {
            return NEW_DRIVER_VERSION;
        } else {
            return "org.postgresql:postgresql:9.4.1212";
        }
    }

}
