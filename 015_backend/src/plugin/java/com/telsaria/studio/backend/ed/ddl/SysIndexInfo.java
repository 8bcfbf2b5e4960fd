package com.telsaria.studio.backend.ed.ddl;

/**
 * One row of the index query against the MS SQL system views: table, indexed column, index name
 * and sys.indexes.is_unique (1 for a unique index).
 */
public class SysIndexInfo {
    public String tableName;
    public String columnName;
    public String indexName;
    public int isUnique;
}
