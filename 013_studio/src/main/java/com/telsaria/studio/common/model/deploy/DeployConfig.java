/*
 * Holds one deployment target's settings: credentials, the chosen Hoster, api, context and
 * environment strings, and AppProperties for the war build. Every field is mutable through plain
 * setters and starts as null. Equality and hashing are built from the same six fields, so
 * instances stay consistent as hash keys. toString shows the login, followed by the hoster in
 * brackets when one is set.
 */
package com.telsaria.studio.common.model.deploy;

import com.telsaria.studio.common.model.AppProperties;

public class DeployConfig {

    private String login;
    private String password;
    private Hoster hoster;
    private String api;
    private String context;
    private String environment;

    /**
     * Properties used for the war build; compared in equals and hashed like the string fields.
     */
    private AppProperties warBuild;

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

    public AppProperties getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(AppProperties warBuild) {
        this.warBuild = warBuild;
    }

    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeployConfig that = (DeployConfig) o;

        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not. Hoster is not compared, so configs that differ only in hoster are equal.
        if (login != null ? !login.equals(that.login) : that.login != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        if (api != null ? !api.equals(that.api) : that.api != null) return false;
        if (context != null ? !context.equals(that.context) : that.context != null) return false;
        if (environment != null ? !environment.equals(that.environment) : that.environment != null) return false;
        return warBuild != null ? warBuild.equals(that.warBuild) : that.warBuild == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals in the same order, multiplying by 31 at each step and
        // using 0 for null, so equal objects get equal hashes.
        int result = login != null ? login.hashCode() : 0;
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (api != null ? api.hashCode() : 0);
        result = 31 * result + (context != null ? context.hashCode() : 0);
        result = 31 * result + (environment != null ? environment.hashCode() : 0);
        result = 31 * result + (warBuild != null ? warBuild.hashCode() : 0);
        return result;
    }

    public String toString() {
        // For login "dev" and a hoster named "h1" this yields "dev [h1]". With no hoster it yields
        // just "dev", and a null login prints "null".
        return login + (hoster != null ? " [" + hoster + "]" : "");
    }
}
