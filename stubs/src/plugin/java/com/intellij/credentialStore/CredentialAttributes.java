// Stand-in for IntelliJ's com.intellij.credentialStore.CredentialAttributes (not in kotlin-compiler): the service name credentials are stored under.
package com.intellij.credentialStore;

import org.jetbrains.annotations.NotNull;

public final class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(@NotNull String serviceName) {
        this.serviceName = serviceName;
    }

    @NotNull
    public String getServiceName() {
        return serviceName;
    }
}
