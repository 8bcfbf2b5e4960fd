package com.telsaria.studio.backend.model;

import org.jetbrains.annotations.Nullable;

/**
 * The Oracle system user and password of one data store, as the project's build settings give
 * them. Either may be null when the settings leave it out.
 */
public class OracleSystemCredentials {
    @Nullable
    private final String systemUser;
    @Nullable
    private final String systemPassword;

    public OracleSystemCredentials(@Nullable String systemUser, @Nullable String systemPassword) {
        this.systemUser = systemUser;
        this.systemPassword = systemPassword;
    }

    @Nullable
    public String getSystemUser() {
        return systemUser;
    }

    @Nullable
    public String getSystemPassword() {
        return systemPassword;
    }
}
