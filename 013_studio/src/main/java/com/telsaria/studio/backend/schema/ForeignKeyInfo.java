/*
 * Mutable holder for one foreign key read from JDBC metadata.
 */
package com.telsaria.studio.backend.schema;

public final class ForeignKeyInfo {
    public String pkColumn;
    public String fkTable;
    public String fkColumn;
    public String fkName;
}
