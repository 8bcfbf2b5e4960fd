/*
 * Holds Oracle settings: a fixed type, application credentials and a separate system account taken
 * from the public constants. The URL is built for database orcl through the inherited setUrl.
 */
package com.telsaria.studio.backend.model.dbprop;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;

public class OracleDbProperties extends DbProperties {

    public static final String ORACLE_DB_NAME = "orcl";

    public static final String ORACLE_SYSTEM_USER = "system";
    public static final String ORACLE_SYSTEM_PASSW = "oracle";

    public OracleDbProperties() {
        this.dbType = DbType.ORACLE;
        this.user = "cuba";
        this.password = "cuba";
        this.systemUser = ORACLE_SYSTEM_USER;
        this.systemPassword = ORACLE_SYSTEM_PASSW;
        setUrl("localhost", "orcl", "");
    }

    @Override
    public String getDriver() {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    public String getJdbcDriverDependency(BaseProjectsGroup baseProjectsGroup) {
        // Returns a file-collection expression for a jar in the Tomcat lib directory instead of an
        // artifact coordinate. The $ reference is left unexpanded here.
        return "files(\"$cuba.tomcat.dir/lib/ojdbc6.jar\")";
    }
}
