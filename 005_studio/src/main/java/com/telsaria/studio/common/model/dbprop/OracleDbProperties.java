/*
 * Supplies the Oracle thin driver settings and default user and system credentials. The dependency
 * is a local jar file reference, not a repository coordinate.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

/**
 * Oracle DB properties
 */
public class OracleDbProperties
        extends DbProperties {

    /**
     * Default database name and system account used by the constructor.
     */
    public static final String ORACLE_DB_NAME = "orcl";
    public static final String ORACLE_SYSTEM_USER = "system";
    public static final String ORACLE_SYSTEM_PASSW = "oracle";

    public OracleDbProperties() {
        dbType = DbType.ORACLE;
        user = "cuba";
        password = "cuba";
        systemUser = ORACLE_SYSTEM_USER;
        systemPassword = ORACLE_SYSTEM_PASSW;
        // Uses "orcl" instead of the "db" name the other types default to.
        setUrl("localhost", ORACLE_DB_NAME, "");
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
        return "files(\"$cuba.tomcat.dir/lib/ojdbc6.jar\")";
    }
}
