/*
 * Links Java service interface methods with the REST method declarations held in REST service
 * config files. findRestMethodForJavaMethod goes from a PsiMethod to its containing interface,
 * finds the project Service for that interface, and returns the REST methods that
 * RestServiceParser accepts for the method. registerMethod goes the other way: it writes a new
 * method element, with parameter names and types, into an existing REST service of the given name
 * or into a newly added service element.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.dom.restservice.RestMethodParamElement;
import com.telsaria.studio.backend.dom.restservice.RestServiceElement;
import com.telsaria.studio.backend.dom.restservice.RestServicesElement;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

public class RestServiceHelper {

    /**
     * Project the helper serves; used to reach StudioProject and RestServiceParser on each call.
     */
    private Project project;

    public RestServiceHelper(Project project) {
        this.project = project;
    }

    public static RestServiceHelper getInstance(Project project) {
        return ServiceManager.getService(project, RestServiceHelper.class);
    }

    /**
     * Returns an empty list when no project service has the method's containing class as its
     * interface. Otherwise it returns every REST method, across all of that service's REST
     * services, that matches the method by name and parameters.
     */
    public List<RestMethod> findRestMethodForJavaMethod(PsiMethod method) {
        PsiClass pc = method.getContainingClass();
        Service service = findService(pc);
        if (service == null) {
            return Collections.emptyList();
        }

        return StreamEx.of(service.getRestServices())
                .flatCollection(RestService::getMethods)
                .filter(restMethod -> RestServiceParser.getInstance(project).isRestMethodConformsPsi(restMethod, method))
                .toList();
    }

    /**
     * Compares by PSI equivalence rather than by reference and takes the first matching service;
     * null means none matched.
     */
    private Service findService(PsiClass pc) {
        return StreamEx.of(StudioProject.getInstance(project).getServices())
                .filter(service -> service.getInterfaceClass().isEquivalentTo(pc))
                .findFirst().orElse(null);
    }

    /**
     * Service names are compared exactly, and only the first REST service with that name receives
     * the method. When no such service exists and the config has no services element, the call
     * returns without any change.
     */
    public void registerMethod(RestServiceConfig config, PsiMethod method, String serviceName) {
        //First try to find existing REST service and register method for it
        for (RestService service : config.getRestServices()) {
            if (service.getName().equals(serviceName)) {
                registerMethod(method, service);
                return;
            }
        }

        //If existing REST service was not found, create new one
        RestServicesElement servicesElement = config.getServicesElement();
        if (servicesElement != null) {
            RestServiceElement restServiceElement = servicesElement.addService();
            restServiceElement.getServiceName().setValue(serviceName);
            registerMethod(method, new RestService(restServiceElement));
        }
    }

    /**
     * Always appends a new method element, even if one with the same name exists, so two calls add
     * two elements. Parameters are written in declaration order. The type attribute gets the
     * canonical text, such as java.util.List<java.lang.String>, and is left unset when the type is
     * not a PsiType.
     */
    private void registerMethod(PsiMethod method, RestService service) {
        RestMethodElement restMethodElement = service.getElement().addMethod();
        restMethodElement.getMethodName().setValue(method.getName());
        for (PsiParameter parameter : method.getParameterList().getParameters()) {
            RestMethodParamElement restMethodParamElement = restMethodElement.addParam();
            restMethodParamElement.getParamName().setValue(parameter.getName());
            JvmType type = parameter.getType();
            if (type instanceof PsiType) {
                restMethodParamElement.getParamType().setValue(((PsiType) type).getCanonicalText());
            }
        }
    }

}
