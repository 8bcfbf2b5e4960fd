/*
 * Authenticator that answers every challenge with one fixed login and password pair. A null login
 * becomes an empty user name, and a null, empty or whitespace-only password becomes an empty
 * character array.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.pm.RepositoryWindow;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

class RepositoryAuthenticator extends Authenticator {
    final String login;
    final String password;

    final RepositoryWindow owner;

    RepositoryAuthenticator(RepositoryWindow owner, String login, String password) {
        this.owner = owner;
        this.login = login;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(StringUtils.defaultString(login),
                StringUtils.isBlank(password) ? new char[0] : password.toCharArray());
    }
}
