/*
 * Carries repository connection settings: url, user, password and a source string.
 * installAuthenticator registers a ConnectionAuthenticator that reads the user and password
 * straight from this object, which is why those two fields are package-private. sameCredentials
 * compares url, user and password and ignores source.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Objects;

import java.net.Authenticator;

import org.apache.commons.lang.StringUtils;

public class ConnectionInfo {

    public static final String FILE_URL_PREFIX = "file:///";

    public static final String URL_KEY = "url";
    public static final String USER_KEY = "user";
    public static final String PASSWORD_KEY = "password";
    public static final String SOURCE_KEY = "source";

    private String url;
    String user;
    String password;

    private String source;

    public ConnectionInfo(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Copies all four fields, source included.
     */
    public ConnectionInfo(ConnectionInfo other) {
        this(other.getUrl(), other.getUser(), other.getPassword());
        setSource(other.getSource());
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void installAuthenticator() {
        // Replaces the JVM-wide default Authenticator. Every later java.net request that needs
        // credentials then gets this object's user and password until another authenticator is
        // installed.
        Authenticator.setDefault(new ConnectionAuthenticator(this));
    }

    public boolean isFileRepo() {
        return StringUtils.startsWith(url, FILE_URL_PREFIX);
    }

    @Override
    public String toString() {
        return url;
    }

    public boolean sameCredentials(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never matches.
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionInfo that = (ConnectionInfo) o;
        return Objects.equal(url, that.url) &&
                Objects.equal(user, that.user) &&
                Objects.equal(password, that.password);
    }
}
