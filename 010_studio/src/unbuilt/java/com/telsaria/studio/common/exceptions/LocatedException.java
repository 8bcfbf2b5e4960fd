/*
 * Unchecked exception that can carry an optional prefix and a line and column position; getMessage
 * puts the prefix in front of the base message.
 */
package com.telsaria.studio.common.exceptions;

import javax.annotation.Nullable;

public class LocatedException extends RuntimeException {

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
    private String prefix;

    /**
     * Both are public and mutable, and they stay 0 unless the position constructor sets them.
     */
    public int line;
    public int column;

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
        // With prefix "Config" and message "bad token" the result is "Config: bad token"; with no
        // prefix only the base message remains, and if that is null the concatenation yields the
        // text "null".
        return (prefix == null ? "" : prefix + ": ") + super.getMessage();
    }
}
