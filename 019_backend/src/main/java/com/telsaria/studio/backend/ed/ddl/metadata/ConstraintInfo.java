/*
 * Mutable holder for one foreign key that references a table.
 */
package com.telsaria.studio.backend.ed.ddl.metadata;

public class ConstraintInfo {
    public String constraintName;
    public String fkTableName;
    public String fkColumnName;
}
