/*
 * Lists the status codes that DbTable records for a table. Each code is bound to one fixed
 * Severity, and DbTable.hasWarnings and hasErrors read that Severity to classify the table.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;

public enum ImportStatusCode {

    OK(Severity.SUCCESSFUL),
    JOIN_TABLE(Severity.SUCCESSFUL),
    PK_IS_IDENTITY(Severity.WARN),
    MIGRATE_COMPOSITE_PRIMARY_KEY(Severity.WARN),
    CREATE_NEW_PK(Severity.WARN),
    UNMAPPED_COLUMNS(Severity.WARN),
    ADD_PK_CONSTRAINT_TO_ID_COLUMN(Severity.WARN),

    /**
     * Every constant from here to the end carries ERROR, so recording any one of them makes
     * DbTable.hasErrors return true.
     */
    CHOOSE_PK(Severity.ERROR),
    COMPOSITE_PRIMARY_KEYS(Severity.ERROR),
    UNSUPPORTED_PK_TYPE(Severity.ERROR),
    INCORRECT_TYPE_SYSTEM_COLUMN(Severity.ERROR),
    ID_COLUMN_IS_NOT_PK(Severity.ERROR),
    DUPLICATE_TABLE_NAME(Severity.ERROR),
    DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT(Severity.ERROR),
    RESERVED_DBMS_KEYWORD(Severity.ERROR);

    /**
     * Assigned once per constant by the constructor, so getLevel never returns null for a declared
     * constant.
     */
    private Severity level;

    ImportStatusCode(Severity level) {
        this.level = level;
    }

    @Nonnull
    public Severity getLevel() {
        return level;
    }
}
