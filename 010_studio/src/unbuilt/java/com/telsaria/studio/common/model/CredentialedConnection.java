package com.telsaria.studio.common.model;

import com.telsaria.studio.common.Credentials;

import javax.annotation.Nullable;

/**
 * Connection with credentials for presentation to user
 */
public class CredentialedConnection extends ConnectionInfo {
    /**
     * Credentials kept apart from the url, username and password given to the parent type. The
     * field is volatile, so a value set on one thread is seen by readers on others without
     * locking.
     */
    private volatile Credentials<String, String> presentationCredentials;

    /**
     * Both constructors pass their arguments to ConnectionInfo and leave the presentation
     * credentials null until set.
     */
    public CredentialedConnection(String url, String username, String password) {
        super(url, username, password);
    }

    public CredentialedConnection(ConnectionInfo conn) {
        super(conn);
    }

    @Nullable
    public Credentials<String, String> getPresentationCredentials() {
        return presentationCredentials;
    }

    public void setPresentationCredentials(Credentials<String, String> presentationCredentials) {
        this.presentationCredentials = presentationCredentials;
    }
}
