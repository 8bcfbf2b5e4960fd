/*
 * SQLException subclass whose two constructors both take a cause, and one of them also takes a
 * message.
 */
package com.telsaria.studio.common.exceptions;

import java.sql.SQLException;

public class SqlStatementException extends SQLException {

    public SqlStatementException(String message, Throwable cause) {
        super(message, cause);
    }

    public SqlStatementException(Throwable cause) {
        super(cause);
    }
}
