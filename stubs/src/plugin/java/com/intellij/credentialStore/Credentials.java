// Stand-in for IntelliJ's com.intellij.credentialStore.Credentials (not in kotlin-compiler): a user name and a password.
package com.intellij.credentialStore;

import org.jetbrains.annotations.Nullable;

public final class Credentials {
    private final String userName;
    private final String password;

    public Credentials(@Nullable String user, @Nullable String password) {
        this.userName = user;
        this.password = password;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getPasswordAsString() {
        return password;
    }
}
