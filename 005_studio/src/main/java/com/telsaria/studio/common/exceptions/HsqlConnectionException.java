/*
 * Narrower DbmsConnectionException with the same two constructors, so handlers for either parent
 * type also catch it.
 */
package com.telsaria.studio.common.exceptions;

public class HsqlConnectionException extends DbmsConnectionException {

    public HsqlConnectionException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public HsqlConnectionException(Throwable cause) {
        super(cause);
    }
}
