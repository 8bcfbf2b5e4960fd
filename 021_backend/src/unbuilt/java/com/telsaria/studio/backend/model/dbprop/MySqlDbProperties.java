/*
 * Holds MySQL settings: a fixed type, default credentials and a localhost URL for database db. Its
 * parameters disable SSL, allow several statements per query and set UTC as the server timezone.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.util.PlatformVersion;

public class MySqlDbProperties extends DbProperties {

    private static final String NEW_DRIVER_VERSION = "mysql:mysql-connector-java:8.0.15";

    public MySqlDbProperties() {
        this.dbType = DbType.MYSQL;
        this.user = "cuba";
        this.password = "cuba";
        setUrl("localhost", "db", "?useSSL=false&allowMultiQueries=true&serverTimezone=UTC");
    }

    @Override
    public String getDriver() {
        return "com.mysql.jdbc.Driver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // A non-null group that passes platform_7_1_plus gets the 8.0.15 connector; a null group
        // or an older one gets 5.1.46. The driver class name returned by getDriver is the same in
        // both cases.
        return baseProjectsGroup != null && PlatformVersion.platform_7_1_plus(baseProjectsGroup) ?
                NEW_DRIVER_VERSION
                :
                "mysql:mysql-connector-java:5.1.46";
    }
}
