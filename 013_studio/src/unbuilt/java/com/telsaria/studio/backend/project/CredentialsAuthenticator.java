/*
 * Authenticator that answers every credential request with the single username and password it was
 * given, whatever host or realm asks.
 */
package com.telsaria.studio.backend.project;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class CredentialsAuthenticator extends Authenticator {
    final String username;
    final String password;
    final BaseProjectsManager manager;

    CredentialsAuthenticator(BaseProjectsManager manager, String username, String password) {
        this.manager = manager;
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new char array is made from the stored string on each call.
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
