/*
 * Describes SQL Server 2012 and later under the mssql code, inheriting all behaviour from
 * MsSqlDatabase.
 */
package com.telsaria.studio.common.model;

class MsSql2012Database extends MsSqlDatabase {
    MsSql2012Database() {
        super("Microsoft SQL Server 2012+", "mssql", "2012");
    }
}
