package com.telsaria.studio.backend.exceptions;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when trying to get HSQL DB connection but the database is inaccessible.
 * May contain link to the DB properties file.
 */
public class HsqlConnectionException extends DbmsConnectionException {

    /**
     * Neither constructor sets this. It stays null until setDbPropertiesUrl is called, which is
     * why the getter may return null.
     */
    private String dbPropertiesUrl;

    public HsqlConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public HsqlConnectionException(Throwable cause) {
        super(cause);
    }

    @Nullable
    public String getDbPropertiesUrl() {
        return dbPropertiesUrl;
    }

    public void setDbPropertiesUrl(String dbPropertiesUrl) {
        this.dbPropertiesUrl = dbPropertiesUrl;
    }
}
