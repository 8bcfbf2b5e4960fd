package com.telsaria.studio.common.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A Maven repository of the project: its URL, credentials and, when it was read from the build
 * script, the script text that declares it (source). Instances are told apart by identity, so
 * they can sit in bean containers while edited; _equals compares URL and credentials.
 */
public class Repository {

    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String SOURCE = "source";

    private String url;
    private String user;
    private String password;
    private String source;

    public Repository(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Repository(Repository other) {
        this(other.getUrl(), other.getUser(), other.getPassword());
        this.source = other.getSource();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    public boolean isFileRepo() {
        // Trimming and lowercasing make " FILE:/x" count as a file repository.
        return url != null && url.trim().toLowerCase().startsWith("file:/");
    }

    /**
     * Same URL, user and password; the source is not compared. A null other gives false.
     */
    public boolean _equals(@Nullable Repository other) {
        return other != null
                && Objects.equals(url, other.url)
                && Objects.equals(user, other.user)
                && Objects.equals(password, other.password);
    }

    @Override
    public String toString() {
        return url;
    }
}
