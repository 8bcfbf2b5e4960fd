/*
 * Mutable holder for a system user and password behind the read-only interface. Values come from
 * the two-argument constructor or from the setters, and the getters return whatever was stored,
 * null included.
 */
package com.telsaria.studio.intellij.project.resolve.model;

public class OracleSystemCredentialsModelImpl implements OracleSystemCredentialsModel {

    private String systemUser;
    private String systemPassword;

    public OracleSystemCredentialsModelImpl(String systemUser, String systemPassword) {
        this.systemUser = systemUser;
        this.systemPassword = systemPassword;
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public OracleSystemCredentialsModelImpl() {
    }

    @Override
    public String getSystemUser() {
        return systemUser;
    }

    @Override
    public String getSystemPassword() {
        return systemPassword;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }

    public void setSystemPassword(String systemPassword) {
        this.systemPassword = systemPassword;
    }
}
