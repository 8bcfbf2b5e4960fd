/*
 * Enumerates three JDBC drivers as DriverInfo values. Each pairs a display caption and a DbType
 * with the jar file name and the fully qualified driver class name to load.
 */
package com.telsaria.studio.backend.dbdrivers

import com.telsaria.studio.backend.model.dbtype.DbType

enum class ProprietaryDriverInfo(override val caption: String,
                                 override val dbType: DbType,
                                 val jarName: String,
                                 override val className: String) : DriverInfo {
    ORACLE("Oracle Database", DbType.ORACLE, "ojdbc6.jar", "oracle.jdbc.OracleDriver"),
    MYSQL("MySQL", DbType.MYSQL, "mysql-connector-java.jar", "com.mysql.jdbc.Driver"),
    REDSHIFT("Redshift", DbType.REDSHIFT, "redshift-jdbc42.jar", "com.amazon.redshift.jdbc42.Driver");
}
