package com.telsaria.studio.backend.ed.ddl;

/**
 * One row of an MS SQL Server index query: the table, the indexed column, the index name and its
 * uniqueness flag (1 for a unique index).
 */
class SysIndexInfo {
    String tableName;
    String columnName;
    String indexName;
    int isUnique;
}
