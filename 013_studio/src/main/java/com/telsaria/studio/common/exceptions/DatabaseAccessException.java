/*
 * Subtype of DatabaseException, and so a checked SQLException, built from a cause with an optional
 * reason.
 */
package com.telsaria.studio.common.exceptions;

public class DatabaseAccessException extends DatabaseException {

    public DatabaseAccessException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public DatabaseAccessException(Throwable cause) {
        super(cause);
    }
}
