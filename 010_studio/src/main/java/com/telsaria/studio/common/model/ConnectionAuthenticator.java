/*
 * Answers java.net password requests with the owning ConnectionInfo's credentials. It reads those
 * fields at request time, so later changes to the user or password take effect.
 */
package com.telsaria.studio.common.model;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

class ConnectionAuthenticator extends Authenticator {

    final ConnectionInfo owner;

    ConnectionAuthenticator(ConnectionInfo owner) {
        this.owner = owner;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null user becomes an empty string, and a null or blank password becomes an empty
        // array.
        return new PasswordAuthentication(StringUtils.defaultString(owner.user),
                StringUtils.isBlank(owner.password) ? new char[]{} : owner.password.toCharArray());
    }
}
