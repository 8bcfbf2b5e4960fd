/*
 * Unchecked exception that can carry the name of the unit being parsed plus a line and column.
 * Line and column are public fields that stay 0 unless the four-argument constructor sets them.
 */
package com.telsaria.studio.backend.exceptions;

import javax.annotation.Nullable;

public class ParseException extends RuntimeException {
    @Nullable
    private String unitName;

    public int line;
    public int column;

    public ParseException(@Nullable String unitName) {
        this.unitName = unitName;
    }

    public ParseException(@Nullable String unitName, String message) {
        super(message);
        this.unitName = unitName;
    }

    public ParseException(@Nullable String unitName, Throwable cause) {
        super(cause);
        this.unitName = unitName;
    }

    public ParseException(Throwable cause) {
        super(cause);
    }

    public ParseException(@Nullable String unitName, int line, int column, Throwable cause) {
        super(cause);
        this.unitName = unitName;
        this.line = line;
        this.column = column;
    }

    @Nullable
    public String getUnitName() {
        return unitName;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String getMessage() {
        // Unit "A" and message "x" give "A: x"; a null unit name leaves the inherited message
        // unchanged.
        return (unitName == null ? "" : unitName + ": ") +
                super.getMessage();
    }
}
