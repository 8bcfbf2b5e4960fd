/*
 * Mutable holder of four public strings describing one foreign key link.
 */
package com.telsaria.studio.backend.dbfirst;

public final class ExportedKey {

    public String pkColumnName;
    public String fkTableName;
    public String fkColumnName;
    public String fkName;
}
