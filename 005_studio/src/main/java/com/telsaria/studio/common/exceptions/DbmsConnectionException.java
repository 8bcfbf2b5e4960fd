/*
 * SQLException subtype whose two constructors both take a cause, so any code that catches
 * SQLException also catches it.
 */
package com.telsaria.studio.common.exceptions;

import java.sql.SQLException;

public class DbmsConnectionException extends SQLException {

    public DbmsConnectionException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public DbmsConnectionException(Throwable cause) {
        super(cause);
    }
}
