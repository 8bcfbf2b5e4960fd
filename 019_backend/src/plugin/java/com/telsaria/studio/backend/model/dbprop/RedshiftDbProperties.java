/*
 * Describes connection settings for a Redshift database: a fixed driver class, driver artifact and
 * timestamp column type, plus default credentials. URL building and parsing stay with the
 * inherited DbProperties logic.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

import org.jetbrains.annotations.NotNull;

public class RedshiftDbProperties extends DbProperties {

    public static final String DRIVER_CLASS_NAME = "com.amazon.redshift.jdbc42.Driver";

    public RedshiftDbProperties() {
        this.dbType = DbType.REDSHIFT;
        this.user = "cuba";
        this.password = "cuba";
        // Builds the default URL for database "dev" on localhost, with no extra parameters,
        // through the inherited URL format.
        setUrl("localhost", "dev", "");
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "com.amazon.redshift:redshift-jdbc42:1.2.20.1043";
    }

    @NotNull
    @Override
    public String getTimeStampType() {
        return "timestamp";
    }
}
