/*
 * Fixed list of validation outcomes, each tied to a Severity at declaration. DbTable.hasWarnings
 * and hasErrors read getLevel to classify the codes stored on a table, so moving a code to another
 * group changes what those checks report.
 */
package com.telsaria.studio.common.model;

import javax.annotation.Nonnull;

public enum ValidationCode {
    OK(Severity.SUCCESSFUL),
    JOIN_TABLE(Severity.SUCCESSFUL),

    PK_IS_IDENTITY(Severity.WARN),
    MIGRATE_COMPOSITE_PRIMARY_KEY(Severity.WARN),
    CREATE_NEW_PK(Severity.WARN),
    UNMAPPED_COLUMNS(Severity.WARN),
    ADD_PK_CONSTRAINT_TO_ID_COLUMN(Severity.WARN),

    COMPOSITE_PRIMARY_KEYS(Severity.ERROR),
    UNSUPPORTED_PK_TYPE(Severity.ERROR),
    INCORRECT_TYPE_SYSTEM_COLUMN(Severity.ERROR),
    ID_COLUMN_IS_NOT_PK(Severity.ERROR),
    DUPLICATE_TABLE_NAME(Severity.ERROR),
    DUPLICATE_TABLE_NAME_FROM_BASE_PROJECT(Severity.ERROR),
    RESERVED_DBMS_KEYWORD(Severity.ERROR);

    private Severity level;

    ValidationCode(Severity level) {
        this.level = level;
    }

    @Nonnull
    public Severity getLevel() {
        return level;
    }
}
