package com.telsaria.studio.backend.model;

import javax.annotation.Nullable;

/**
 * The Oracle system user and password of one data store, as the project's build declares them;
 * either may be null when the build has no value for it.
 */
public class OracleSystemCredentials {
    private final String systemUser;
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
