/*
 * SqlStatementException subtype that adds nothing and passes message and cause straight to its
 * parent.
 */
package com.telsaria.studio.common.exceptions;

public class WrappedSqlException extends SqlStatementException {

    public WrappedSqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappedSqlException(Throwable cause) {
        super(cause);
    }

}
