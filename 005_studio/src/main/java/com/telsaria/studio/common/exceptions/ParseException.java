/*
 * Unchecked parse error that can name the unit being parsed and a line and column; getMessage puts
 * the unit name in front when one is set.
 */
package com.telsaria.studio.common.exceptions;

import javax.annotation.Nullable;

public class ParseException extends RuntimeException {

    private String unitName;

    /**
     * Public and mutable; both stay 0 unless the four-argument constructor or a caller sets them.
     */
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

    /**
     * Leaves unitName null, so getMessage adds no prefix.
     */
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
        // For example, unit Foo.xml with message "bad tag" gives "Foo.xml: bad tag"; if there is
        // no message, the text ends in "null".
        return (unitName == null ? "" : unitName + ": ") + super.getMessage();
    }
}
