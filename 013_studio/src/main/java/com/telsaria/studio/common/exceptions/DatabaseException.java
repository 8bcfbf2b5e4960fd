/*
 * Checked SQLException built from a cause, with or without a reason message.
 */
package com.telsaria.studio.common.exceptions;

import java.sql.SQLException;

public class DatabaseException extends SQLException {

    public DatabaseException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
