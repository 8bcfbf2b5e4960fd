/*
 * Holds the URL, user name and password for a database connection, plus a flag recording whether
 * it was found locally. It can install a JVM-wide default Authenticator that answers credential
 * requests from these fields. Equality and hash use only url, user and password, so two
 * connections that differ only in the flag are equal.
 */
package com.telsaria.studio.common.model;

import java.net.Authenticator;
import java.util.Objects;

public class DatabaseConnection {

    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    private String url;
    /**
     * Package-private so that DbAuthenticator can read it directly each time credentials are
     * requested.
     */
    String user;
    String password;

    private boolean notFoundInLocal;

    public DatabaseConnection(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Only the three strings are passed on, so the copy starts with notFoundInLocal false.
     */
    public DatabaseConnection(DatabaseConnection dbProperties) {
        this(dbProperties.getUrl(), dbProperties.getUser(), dbProperties.getPassword());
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

    public boolean isNotFoundInLocal() {
        return notFoundInLocal;
    }

    public void setNotFoundInLocal(boolean notFoundInLocal) {
        this.notFoundInLocal = notFoundInLocal;
    }

    /**
     * Replaces the process-wide default. The authenticator keeps a reference to this object, so
     * later setUser or setPassword calls change what it answers.
     */
    public void installAuthenticator() {
        Authenticator.setDefault(new DbAuthenticator(this));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatabaseConnection)) return false;
        DatabaseConnection that = (DatabaseConnection) o;
        return Objects.equals(url, that.url) &&
                Objects.equals(user, that.user) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, password);
    }

    @Override
    public String toString() {
        return url;
    }
}
