/*
 * Checked SQLException subtype wrapping an underlying cause, optionally with a reason text used as
 * its message.
 */
package com.telsaria.studio.backend.exceptions;

import java.sql.SQLException;

public class DbmsConnectionException extends SQLException {

    public DbmsConnectionException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public DbmsConnectionException(Throwable cause) {
        super(cause);
    }
}
