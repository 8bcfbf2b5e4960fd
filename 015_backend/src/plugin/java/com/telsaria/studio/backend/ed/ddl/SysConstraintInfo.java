package com.telsaria.studio.backend.ed.ddl;

/**
 * One row of an MS SQL Server constraint query: the table, the constrained column (when the query
 * reads one) and the constraint name.
 */
class SysConstraintInfo {
    String tableName;
    String columnName;
    String constraintName;
}
