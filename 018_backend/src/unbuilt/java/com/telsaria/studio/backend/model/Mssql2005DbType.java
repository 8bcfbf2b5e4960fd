/*
 * Variant of the MSSQL kind for SQL Server 2005 that keeps MSSQL's script patterns but builds its
 * properties as MssqlJtdsDbProperties.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;

class Mssql2005DbType extends MssqlDbType {

    Mssql2005DbType() {
        super("Microsoft SQL Server 2005", "mssql", "2005");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlJtdsDbProperties(this);
    }
}
