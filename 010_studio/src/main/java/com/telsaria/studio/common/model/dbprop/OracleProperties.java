/*
 * Gives the ORACLE type its defaults, including a separate system account beside the application
 * user, and names its thin driver class and URL scheme.
 */
package com.telsaria.studio.common.model.dbprop;

import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;

public class OracleProperties extends DbProperties {

    public static final String SID = "orcl";
    public static final String SYSTEM_USER_NAME = "system";
    public static final String ORACLE_DB_TYPE = "oracle";

    public OracleProperties() {
        this.dbType = DbType.ORACLE;
        this.user = "cuba";
        this.password = "cuba";

        systemUser = SYSTEM_USER_NAME;
        systemPassword = "oracle";

        // SID is passed where the other subclasses pass a database name.
        setUrl("localhost", SID, "");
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
        // This dependency is a files(...) expression for a local jar, not group:artifact:version
        // coordinates.
        return "files(\"$cuba.tomcat.dir/lib/ojdbc6.jar\")";
    }
}
