// Stand-in for IntelliJ's com.intellij.credentialStore.Credentials (not in kotlin-compiler): a user
// name and password.
package com.intellij.credentialStore;

import org.jetbrains.annotations.Nullable;

public final class Credentials {
    private final String userName;
    private final String password;

    public Credentials(@Nullable String userName, @Nullable String password) {
        this.userName = userName;
        this.password = password;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getPasswordAsString() {
        return password;
    }
}
