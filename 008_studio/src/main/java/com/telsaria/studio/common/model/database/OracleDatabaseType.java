/*
 * Describes an Oracle thin-driver connection with application and admin credentials, with the SID
 * as the default database.
 */
package com.telsaria.studio.common.model.database;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class OracleDatabaseType extends DbProperties {

    public static final String DEFAULT_SID = "orcl";
    public static final String DEFAULT_ADMIN_USER = "system";
    public static final String DEFAULT_ADMIN_PASSWORD = "oracle";

    public OracleDatabaseType() {
        this.dbType = DbType.ORACLE;
        this.user = "cuba";
        this.password = "cuba";
        // These literals equal DEFAULT_ADMIN_USER and DEFAULT_ADMIN_PASSWORD; keep both in step
        // when changing either.
        this.systemUser = "system";
        this.systemPassword = "oracle";
        setUrl("localhost", DEFAULT_SID, "");
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    public String getUrlPrefix() {
        return "jdbc:oracle:thin:@//";
    }

    @Override
    public String getJdbcDriverDependency() {
        // This is not Maven coordinates but a Gradle files() expression; the escaped double quotes
        // make a Groovy string in which the $ reference is interpolated.
        return "files(\"$cuba.tomcat.dir/lib/ojdbc6.jar\")";
    }

}
