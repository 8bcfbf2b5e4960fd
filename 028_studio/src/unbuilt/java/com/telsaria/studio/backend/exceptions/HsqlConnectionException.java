/*
 * DbmsConnectionException subtype that the connection handler checks for to build its
 * HSQL-specific notification text.
 */
package com.telsaria.studio.backend.exceptions;

public class HsqlConnectionException extends DbmsConnectionException {

    public HsqlConnectionException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public HsqlConnectionException(Throwable cause) {
        super(cause);
    }
}
