/*
 * Models a service class with a list of methods, the REST config and XML attached to it. It
 * filters methods by their REST permission flag, can turn off REST access while keeping the
 * methods, and can copy another service.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Internal representation of class that implements service with
 * methods that can be used with REST API. Note, that methods can be
 * both used normally and via REST API.
 */
public class RestService {
    /**
     * String keys that are the same as the field names.
     */
    public static final String NAME = "name";
    public static final String REST_SERVICE_CONFIG = "restServiceConfig";
    public static final String METHODS = "methods";

    private String name;
    private List<RestMethod> methods = new ArrayList<>();

    private RestServiceConfig restServiceConfig;

    private String xml;

    public RestService() {
    }

    public RestService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RestMethod> getMethods() {
        return methods;
    }

    public List<RestMethod> getRestMethods() {
        // Returns a new list holding only the methods whose REST flag is set; changes to it do not
        // reach the methods field.
        return methods.stream().filter(RestMethod::isRestInvocationAllowed).collect(Collectors.toList());
    }

    public void setMethods(List<RestMethod> methods) {
        this.methods = methods;
    }

    public RestServiceConfig getRestServiceConfig() {
        return restServiceConfig;
    }

    public void setRestServiceConfig(RestServiceConfig restServiceConfig) {
        this.restServiceConfig = restServiceConfig;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public boolean hasRestMethods() {
        // Same check as getRestMethods, but it stops at the first match and builds no list.
        return methods.stream().anyMatch(RestMethod::isRestInvocationAllowed);
    }

    public void denyRestInvocation() {
        // The xml and config references are dropped and each method's flag is cleared, but the
        // methods list itself is kept.
        xml = null;
        restServiceConfig = null;
        methods.forEach(m -> m.setRestInvocationAllowed(false));
    }

    public RestService copyFrom(RestService other) {
        this.name = other.getName();
        // The method list is deep-copied, while the config object is shared by reference with
        // other.
        this.restServiceConfig = other.getRestServiceConfig();
        this.xml = other.getXml();

        methods.clear();
        for (RestMethod method : other.getMethods()) {
            methods.add(new RestMethod().copyFrom(method));
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
