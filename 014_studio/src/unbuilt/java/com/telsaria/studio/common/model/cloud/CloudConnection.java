/*
 * Mutable bean holding the settings for one cloud connection: login, password, hoster, API,
 * context, environment and the WAR build settings. Values are set through the setters after
 * construction. Equality and hashing use the same six fields and leave the hoster out. The string
 * form uses only the login and the hoster.
 */
package com.telsaria.studio.common.model.cloud;

import com.telsaria.studio.common.model.BuildSettings;

public class CloudConnection {
    private String login;
    private String password;
    private CloudHoster hoster;
    private String api;
    private String context;
    private String environment;
    private BuildSettings warBuild;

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

    public CloudHoster getHoster() {
        return hoster;
    }

    public void setHoster(CloudHoster hoster) {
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

    public BuildSettings getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(BuildSettings warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * Two connections are equal when login, password, api, context, environment and warBuild all
     * match, with two nulls counting as a match, so connections that differ only in hoster compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudConnection that = (CloudConnection) o;

        if (login != null ? !login.equals(that.login) : that.login != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (api != null ? !api.equals(that.api) : that.api != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (environment != null ? !environment.equals(that.environment) : that.environment != null) return false;
        return warBuild != null ? warBuild.equals(that.warBuild) : that.warBuild == null;

    }

    /**
     * Combines the same six fields that equals uses, with each null counting as 0, so objects that
     * are equal always produce the same hash.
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

    /**
     * Shows the login, followed by the hoster in square brackets when one is set; when the login
     * is null and no hoster is set, the result is the text "null".
     */
    @Override
    public String toString() {
        return login + (hoster != null ? " [" + hoster + "]" : "");
    }
}
