/*
 * Models a service exposed over REST: a name, its methods, a REST configuration resource and raw
 * XML. The REST view is the subset of methods that allow REST invocation, and disableRest turns
 * all of them off. copyFrom deep-copies the methods while sharing the configuration resource.
 */
package com.telsaria.studio.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RestService {

    public static final String NAME_KEY = "name";
    public static final String REST_SERVICE_KEY = "restServiceConfig";
    public static final String METHODS_KEY = "methods";

    private String name;
    private List<ServiceMethod> methods = new ArrayList<>();
    private ModuleXmlResource restServiceConfig;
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

    public List<ServiceMethod> getMethods() {
        return methods;
    }

    public List<ServiceMethod> getRestMethods() {
        // Builds a new list on each call, so changes to the result do not touch methods.
        return methods
                .stream()
                .filter(ServiceMethod::isRestInvocationAllowed)
                .collect(Collectors.toList());
    }

    public void setMethods(List<ServiceMethod> methods) {
        this.methods = methods;
    }

    public ModuleXmlResource getRestServiceConfig() {
        return restServiceConfig;
    }

    public void setRestServiceConfig(ModuleXmlResource restServiceConfig) {
        this.restServiceConfig = restServiceConfig;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public boolean hasRestMethods() {
        // True as soon as one method allows REST; an empty method list gives false.
        return methods.stream().anyMatch(ServiceMethod::isRestInvocationAllowed);
    }

    public void disableRest() {
        this.xml = null;
        this.restServiceConfig = null;
        // The methods stay in the list and only their flags are cleared, so getRestMethods returns
        // an empty list afterwards.
        this.methods.forEach(m -> m.setRestInvocationAllowed(false));
    }

    public RestService copyFrom(RestService other) {
        this.name = other.getName();
        this.restServiceConfig = other.getRestServiceConfig();
        this.xml = other.getXml();
        // The existing list is cleared in place, so a list handed to setMethods and still held
        // elsewhere is emptied too.
        this.methods.clear();
        for (ServiceMethod method : other.getMethods()) {
            this.methods.add(new ServiceMethod().copyFrom(method));
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
