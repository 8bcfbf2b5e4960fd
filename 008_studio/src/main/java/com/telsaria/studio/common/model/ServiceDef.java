/*
 * Describes a named service with its methods, an XML REST configuration resource and raw XML. The
 * REST views filter methods by their invocation flag, and disableRestInvocation turns REST off for
 * the whole service. copyFrom gives each copied method its own RestMethod.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ServiceDef {

    public static final String NAME = "name";

    public static final String REST_SERVICE_CONFIG = "restServiceConfig";

    private String name;

    private List<RestMethod> methods = new ArrayList<>();

    private XmlFileResource restServiceConfig;

    private String xml;

    public ServiceDef() {
    }

    public ServiceDef(String name) {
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

    /**
     * Builds a new list on each call, so changes to the result do not touch methods.
     */
    public List<RestMethod> getRestMethods() {
        return methods.stream().filter(RestMethod::isRestInvocationAllowed).collect(Collectors.toList());
    }

    public void setMethods(List<RestMethod> methods) {
        this.methods = methods;
    }

    public XmlFileResource getRestServiceConfig() {
        return restServiceConfig;
    }

    public void setRestServiceConfig(XmlFileResource restServiceConfig) {
        this.restServiceConfig = restServiceConfig;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public boolean hasRestMethods() {
        return methods.stream().anyMatch(RestMethod::isRestInvocationAllowed);
    }

    /**
     * Methods stay in the list with their flag cleared. getMethods still returns them, while
     * getRestMethods returns an empty list and hasRestMethods returns false.
     */
    public void disableRestInvocation() {
        this.xml = null;
        this.restServiceConfig = null;
        this.methods.forEach(m -> m.setRestInvocationAllowed(false));
    }

    /**
     * The config resource is shared, not copied. Methods are cleared in place first, so source
     * must not be this or share its methods list, or the list ends up empty.
     */
    public ServiceDef copyFrom(ServiceDef source) {
        this.name = source.getName();
        this.restServiceConfig = source.getRestServiceConfig();
        this.xml = source.getXml();
        this.methods.clear();
        for (RestMethod method : source.getMethods()) {
            this.methods.add(new RestMethod().copyFrom(method));
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
