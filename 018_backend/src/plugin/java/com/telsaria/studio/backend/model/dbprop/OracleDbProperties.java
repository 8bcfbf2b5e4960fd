/*
 * Supplies Oracle thin-driver defaults, including system credentials and the "orcl" database name
 * used in the initial URL.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

public class OracleDbProperties extends DbProperties {
    public static final String ORACLE_DB_NAME = "orcl";
    public static final String ORACLE_SYSTEM_USER = "system";
    public static final String ORACLE_SYSTEM_PASSW = "oracle";

    public OracleDbProperties() {
        dbType = DbType.ORACLE;
        user = "cuba";
        password = "cuba";
        systemUser = ORACLE_SYSTEM_USER;
        systemPassword = ORACLE_SYSTEM_PASSW;
        // Unlike the other types, the initial URL uses ORACLE_DB_NAME instead of "db".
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
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // Returns a Gradle files(...) expression pointing to a jar under a directory property
        // rather than a Maven coordinate.
        return "files(\"$cuba.tomcat.dir/lib/ojdbc6.jar\")";
    }

}
