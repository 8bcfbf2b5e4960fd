/*
 * Holds one deployment target: login and password, the hoster, the api, context and environment
 * strings, and WAR build settings, all mutable through plain setters. Equality and hashing use
 * every field except the hoster. toString shows the login with the hoster in brackets.
 */
package com.telsaria.studio.common.model.deploy;

import com.telsaria.studio.common.model.WarSettings;

public class DeployProfile {
    private String login;
    private String password;

    /**
     * Left out of equals and hashCode, so two profiles that differ only here are equal and hash
     * alike.
     */
    private Hoster hoster;

    private String api;
    private String context;
    private String environment;
    private WarSettings warBuild;

    public DeployProfile() {
    }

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

    public WarSettings getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(WarSettings warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * Compares login, password, api, context, environment and warBuild, treating two nulls as
     * equal. The class must match exactly, so a subclass instance never equals a plain
     * DeployProfile.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeployProfile that = (DeployProfile) o;

        if (login != null ? !login.equals(that.login) : that.login != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (api != null ? !api.equals(that.api) : that.api != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (environment != null ? !environment.equals(that.environment) : that.environment != null) return false;
        return warBuild != null ? warBuild.equals(that.warBuild) : that.warBuild == null;
    }

    /**
     * Combines the same six fields as equals with the 31 multiplier, a null counting as 0, so
     * equal profiles always hash equally.
     */
    @Override
    public int hashCode() {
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
        // With login "dev" and a hoster named "h" this gives "dev [h]"; with no hoster just "dev";
        // a null login prints "null".
        return login + (hoster != null ? " [" + hoster + "]" : "");
    }
}
