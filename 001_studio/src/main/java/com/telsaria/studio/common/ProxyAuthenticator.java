package com.telsaria.studio.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxyAuthenticator extends Authenticator {

    final String proxyHost;
    final String username;
    final String password;

    ProxyAuthenticator(String proxyHost, String username, String password) {
        this.proxyHost = proxyHost;
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Answers only the configured proxy's own challenge; any other server gets no credentials.
        // A null password becomes an empty one.
        if (getRequestorType() != RequestorType.PROXY || !proxyHost.equalsIgnoreCase(getRequestingHost())) {
            return null;
        }
        return new PasswordAuthentication(username,
                password == null ? new char[0] : password.toCharArray());
    }
}
