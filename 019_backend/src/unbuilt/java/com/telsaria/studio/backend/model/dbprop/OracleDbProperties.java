/*
 * Supplies Oracle connection settings: a fixed driver class and artifact, default user credentials
 * and default system-account credentials.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

public class OracleDbProperties extends DbProperties {

    public static final String ORACLE_DB_NAME = "orcl";
    public static final String ORACLE_SYSTEM_USER = "system";
    public static final String ORACLE_SYSTEM_PASSW = "oracle";
    public static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

    public OracleDbProperties() {
        this.dbType = DbType.ORACLE;
        this.user = "cuba";
        this.password = "cuba";
        // Among the default constructors here, only this one fills in the system user and
        // password; the default database name is "orcl".
        this.systemUser = ORACLE_SYSTEM_USER;
        this.systemPassword = ORACLE_SYSTEM_PASSW;
        setUrl("localhost", ORACLE_DB_NAME, "");
    }

    @Override
    public String getDriver() {
        return DRIVER_CLASS_NAME;
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        return "com.oracle.database.jdbc:ojdbc6:11.2.0.4";
    }
}
