package com.telsaria.studio.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxyAuthenticator extends Authenticator {

    final String username;
    final String password;

    ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Gives the same credentials for every authentication request in the JVM. A null password
        // becomes an empty one.
        return new PasswordAuthentication(username,
                password == null ? new char[0] : password.toCharArray());
    }
}
