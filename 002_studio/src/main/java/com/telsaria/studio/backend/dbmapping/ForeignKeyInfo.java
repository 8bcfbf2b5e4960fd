/*
 * Holds one foreign key that points at a primary key column: the referencing table and column, and
 * the key's name.
 */
package com.telsaria.studio.backend.dbmapping;

public final class ForeignKeyInfo {
    public String pkColumn, fkTable, fkColumn, fkName;
}
