/*
 * SQL Server 2005 variant with version "2005" and a jTDS URL prefix; its properties object is
 * built with this type passed in.
 */
package com.telsaria.studio.backend.model.dbtype;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlJtdsDbProperties;

public class Mssql2005Type extends MssqlType {
    Mssql2005Type() {
        super("Microsoft SQL Server 2005", "mssql", "jdbc:jtds:sqlserver://", "2005");
    }

    @Override
    public DbProperties createDbProperties() {
        return new MssqlJtdsDbProperties(this);
    }
}
