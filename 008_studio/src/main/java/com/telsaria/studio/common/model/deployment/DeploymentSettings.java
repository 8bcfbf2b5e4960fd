/*
 * Holds the credentials, hoster, API, context, environment and WAR build options for one
 * deployment target as plain mutable fields with getters and setters. Equality and hash code are
 * built from login, password, api, context, environment and warBuild, so two settings that differ
 * only in hoster compare equal and hash alike. toString shows the login plus the hoster in
 * brackets when one is set, and never the password.
 */
package com.telsaria.studio.common.model.deployment;

import com.telsaria.studio.common.model.WarBuildOptions;
import com.telsaria.studio.common.model.deploy.Hoster;

/**
 * POJO to hold some values associated with a deployment service
 */
public class DeploymentSettings {

    private String login;
    private String password;
    private Hoster hoster;
    private String api;
    private String context;
    private String environment;
    private WarBuildOptions warBuild;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Hoster getHoster() {
        return hoster;
    }

    public void setHoster(Hoster hoster) {
        this.hoster = hoster;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public WarBuildOptions getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(WarBuildOptions warBuild) {
        this.warBuild = warBuild;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeploymentSettings that = (DeploymentSettings) o;

        // Each field comparison treats two nulls as equal and treats a null against a non-null
        // value as unequal.
        if (login != null ? !login.equals(that.login) : that.login != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (api != null ? !api.equals(that.api) : that.api != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (environment != null ? !environment.equals(that.environment) : that.environment != null) return false;
        return warBuild != null ? warBuild.equals(that.warBuild) : that.warBuild == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same six fields that equals compares, with
        // each null field contributing 0, so equal objects always get equal hashes.
        int result = login != null ? login.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (api != null ? api.hashCode() : 0);
        result = 31 * result + (context != null ? context.hashCode() : 0);
        result = 31 * result + (environment != null ? environment.hashCode() : 0);
        result = 31 * result + (warBuild != null ? warBuild.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // With login "dev" and a hoster set, this prints "dev [" followed by the hoster's own
        // string and "]". With no hoster it prints only "dev", and a null login prints as "null".
        return login + (hoster != null ? " [" + hoster + "]" : "");
    }
}
