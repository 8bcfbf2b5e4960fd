/*
 * Adds no overrides; it passes its own caption, URL prefix and version "2012" to MssqlType.
 */
package com.telsaria.studio.backend.model.dbtype;

public class Mssql2012Type extends MssqlType {
    Mssql2012Type() {
        super("Microsoft SQL Server 2012+", "mssql", "jdbc:sqlserver://", "2012");
    }

}
