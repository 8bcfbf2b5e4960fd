/*
 * Lists the known drivers. Each entry pairs a display caption and DbType with the jar file name
 * and driver class that DriverInfo's lookups compare against.
 */
package com.telsaria.studio.backend.dbdrivers

import com.telsaria.studio.backend.model.dbtype.DbType

enum class ProprietaryDriverInfo(override val caption: String,
                                 override val dbType: DbType,
                                 val jarName: String,
                                 override val className: String) : DriverInfo {
    ORACLE("Oracle Database", DbType.ORACLE, "ojdbc6.jar", "oracle.jdbc.OracleDriver"),
    MYSQL("MySQL", DbType.MYSQL, "mysql-connector-java.jar", "com.mysql.jdbc.Driver"),
    REDSHIFT("Redshift", DbType.REDSHIFT, "redshift-jdbc42.jar", "com.amazon.redshift.jdbc42.Driver"),
    ;
}
