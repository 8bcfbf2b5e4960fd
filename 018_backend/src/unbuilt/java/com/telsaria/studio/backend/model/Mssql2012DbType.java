/*
 * SQL Server 2012+ variant that inherits all MssqlDbType behavior, with dbmsVersion "2012".
 */
package com.telsaria.studio.backend.model;

class Mssql2012DbType extends MssqlDbType {

    Mssql2012DbType() {
        super("Microsoft SQL Server 2012+", "mssql", "2012");
    }
}
