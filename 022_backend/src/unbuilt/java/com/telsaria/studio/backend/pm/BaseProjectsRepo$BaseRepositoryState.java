/*
 * Holds a repository URL, user and password, keeping the password field in the form returned by
 * BaseProjectsRepo.encrypt and reading it back through decrypt. stateVersion tells which form the
 * field holds, and getPassword converts a state loaded without a version on its first read.
 */
package com.telsaria.studio.backend.pm;

import java.util.Objects;

public abstract class BaseProjectsRepo$BaseRepositoryState {

    /**
     * Written into stateVersion by the three-argument constructor and by the conversion in
     * getPassword.
     */
    private static Integer CURRENT_VERSION = 1;

    public String url;
    public String user;
    public String password;
    /**
     * A null value means the state was saved by an older version, with the password in plain text.
     */
    public Integer stateVersion;

    public BaseProjectsRepo$BaseRepositoryState() {
    }

    public BaseProjectsRepo$BaseRepositoryState(String url, String user, String password) {
        this.url = url;
        this.user = user;
        setPassword(password);
        this.stateVersion = CURRENT_VERSION;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        if (stateVersion == null) {
            //older versions stored the password in plain text
            String passwordLoaded = this.password;
            // Re-stores the loaded plain value through setPassword and stamps the version, so
            // later calls take the decrypt branch, while this caller still gets the plain value as
            // loaded.
            setPassword(passwordLoaded);
            this.stateVersion = CURRENT_VERSION;
            return passwordLoaded;
        } else {
            return BaseProjectsRepo.decrypt(this.password);
        }
    }

    public void setPassword(String password) {
        this.password = BaseProjectsRepo.encrypt(password);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BaseProjectsRepo$BaseRepositoryState that = (BaseProjectsRepo$BaseRepositoryState) o;
        // Compares the stored encoded password rather than the decoded one, and leaves
        // stateVersion out of both equals and hashCode.
        return Objects.equals(url, that.url) &&
                Objects.equals(user, that.user) &&
                Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, password);
    }
}
