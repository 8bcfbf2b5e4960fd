/*
 * Status codes for a table, each bound to a fixed StatusLevel. DbTable stores codes in insertion
 * order and classifies them by level in hasWarnings and hasErrors.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;

public enum StatusCode {
    OK(StatusLevel.SUCCESSFUL),
    JOIN_TABLE(StatusLevel.SUCCESSFUL),

    PK_IS_IDENTITY(StatusLevel.WARN),
    MIGRATE_COMPOSITE_PRIMARY_KEY(StatusLevel.WARN),
    CREATE_NEW_PK(StatusLevel.WARN),
    UNMAPPED_COLUMNS(StatusLevel.WARN),
    ADD_PK_CONSTRAINT_TO_ID_COLUMN(StatusLevel.WARN),

    COMPOSITE_PRIMARY_KEYS(StatusLevel.ERROR),
    UNSUPPORTED_PK_TYPE(StatusLevel.ERROR),
    INCORRECT_TYPE_SYSTEM_COLUMN(StatusLevel.ERROR),
    ID_COLUMN_IS_NOT_PK(StatusLevel.ERROR),

    DUPLICATE_TABLE_NAME(StatusLevel.ERROR),
    DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT(StatusLevel.ERROR),
    RESERVED_DBMS_KEYWORD(StatusLevel.ERROR);

    private StatusLevel level;

    StatusCode(StatusLevel level) {
        this.level = level;
    }

    /**
     * Never null, because every constant passes a non-null level to the constructor.
     */
    @Nonnull
    public StatusLevel getLevel() {
        return level;
    }
}
