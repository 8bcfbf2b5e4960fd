package com.telsaria.studio.backend.ed.ddl;

/**
 * One row of a constraint query against the MS SQL system views: the table, the column (when the
 * query gives one) and the constraint name.
 */
public class SysConstraintInfo {
    public String tableName;
    public String columnName;
    public String constraintName;
}
