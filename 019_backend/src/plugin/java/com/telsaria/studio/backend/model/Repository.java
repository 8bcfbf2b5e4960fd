/*
 * Holds a repository's connection settings: a URL, a user and password stored as empty strings
 * instead of null, and a read-only flag. Every constructor chains to the four-argument one, so
 * each runs the same null handling. Equality and hashing cover the URL and credentials. isSame
 * compares file URLs more loosely.
 */
package com.telsaria.studio.backend.model;

import com.intellij.openapi.util.text.StringUtil;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Repository {

    public static final String FILE_PREFIX = "file:///";

    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String SOURCE = "source";

    private String url;
    private String user;
    private String password;
    private boolean readOnly;

    @NotNull
    public static Repository fromPath(@NotNull Path path) {
        // Path.toUri yields an absolute file: URI, so the resulting repository reports true from
        // isFileRepo.
        return new Repository(path.toUri().toString());
    }

    public Repository(@NotNull String url, @Nullable String user, @Nullable String password, boolean readOnly) {
        this.url = url;
        this.user = StringUtil.notNullize(user);
        this.password = StringUtil.notNullize(password);
        this.readOnly = readOnly;
    }

    public Repository(@NotNull String url, @Nullable String user, @Nullable String password) {
        this(url, user, password, false);
    }

    public Repository(@NotNull String url) {
        this(url, null, null);
    }

    public Repository(@NotNull Repository repository) {
        // The read-only flag is copied along with the URL and credentials.
        this(repository.getUrl(), repository.getUser(), repository.getPassword(), repository.isReadOnly());
    }

    @NotNull
    public String getUrl() {
        return url;
    }

    @NotNull
    public String getUser() {
        return user;
    }

    @NotNull
    public String getPassword() {
        return password;
    }

    public void setUrl(@NotNull String url) {
        this.url = url;
    }

    public void setUser(@Nullable String user) {
        this.user = StringUtil.notNullize(user);
    }

    public void setPassword(@Nullable String password) {
        this.password = StringUtil.notNullize(password);
    }

    public boolean isFileRepo() {
        // Trimming and lowercasing make a URL such as "  FILE:/x" count as a file repository.
        // isSame instead checks the raw prefix case-sensitively.
        return url.trim().toLowerCase().startsWith("file:/");
    }
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // isAssignableFrom also accepts subclass instances, so a subclass can equal a plain
        // Repository with the same fields.
        if (o == null || !Repository.class.isAssignableFrom(o.getClass())) return false;
        Repository that = (Repository) o;
        // readOnly is left out, so two repositories that differ only in that flag are equal and
        // hash alike.
        return Objects.equals(url, that.url) &&
                Objects.equals(user, that.user) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, password);
    }

    public boolean isSame(@NotNull Repository other) {
        // file repositories are compared by the part after the scheme only
        String fileRepoPrefix = "file:/";
        if (url.startsWith(fileRepoPrefix) && other.url.startsWith(fileRepoPrefix)) {
            return url.split(":", 2)[1].equals(other.url.split(":", 2)[1]);
        } else {
            return equals(other);
        }
    }
}
