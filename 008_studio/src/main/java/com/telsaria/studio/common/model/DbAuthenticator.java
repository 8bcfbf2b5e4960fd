/*
 * Answers Java's password requests with the user and password of one DatabaseConnection, read at
 * each request rather than when the authenticator is installed.
 */
package com.telsaria.studio.common.model;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

class DbAuthenticator extends Authenticator {

    final DatabaseConnection connection;

    DbAuthenticator(DatabaseConnection connection) {
        this.connection = connection;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null user becomes an empty string, and a null or whitespace-only password becomes an
        // empty array.
        return new PasswordAuthentication(
                StringUtils.defaultString(connection.user),
                StringUtils.isBlank(connection.password) ? new char[0] : connection.password.toCharArray());
    }
}
