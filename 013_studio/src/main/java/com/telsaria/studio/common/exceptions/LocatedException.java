/*
 * Unchecked exception that carries an optional prefix and a line and column. The line and column
 * stay 0 unless the four-argument constructor sets them or other code writes the public fields.
 * The prefix appears only through getMessage.
 */
package com.telsaria.studio.common.exceptions;

import javax.annotation.Nullable;

public class LocatedException extends RuntimeException{

    private String prefix;
    public int line;
    public int column;

    public LocatedException(@Nullable String prefix) {
        this.prefix = prefix;
    }

    public LocatedException(@Nullable String prefix, String message) {
        super(message);
        this.prefix = prefix;
    }

    public LocatedException(@Nullable String prefix, Throwable cause) {
        super(cause);
        this.prefix = prefix;
    }

    public LocatedException(Throwable cause) {
        super(cause);
    }

    public LocatedException(@Nullable String prefix, int line, int column, Throwable cause) {
        super(cause);
        this.prefix = prefix;
        this.line = line;
        this.column = column;
    }

    @Nullable
    public String getPrefix() {
        return prefix;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String getMessage() {
        // Example: prefix "Schema" and message "bad type" give "Schema: bad type". A null prefix
        // gives the message alone, a null message gives "Schema: null", and when only a cause was
        // given the message is the cause's toString.
        return (prefix == null ? "" : (prefix + ": ")) + super.getMessage();
    }
}
