/*
 * Links Java service methods to REST service XML configurations. findRestMethodForJavaMethod finds
 * the project service whose interface is the method's containing class, then keeps the REST
 * methods of that service that RestServiceParser.isRestMethodConformsPsi matches to the Java
 * method. registerMethod writes a new method entry, with parameter names and types, into a config.
 * The entry goes under the first service with the given name, or under a service element added for
 * that name.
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
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

public class RestServiceHelper {
    private final StudioProject studioProject;
    private final RestServiceParser restServiceParser;

    public RestServiceHelper(StudioProject studioProject, RestServiceParser restServiceParser) {
        this.studioProject = studioProject;
        this.restServiceParser = restServiceParser;
    }

    public static RestServiceHelper getInstance(Project project) {
        return ServiceManager.getService(project, RestServiceHelper.class);
    }

    public List<RestMethod> findRestMethodForJavaMethod(PsiMethod psiMethod) {
        Service service = findService(psiMethod.getContainingClass());
        if(service == null) {
            return Collections.emptyList();
        }
        // The methods of every REST service attached to the service are flattened together, so
        // matches can come from several configs.
        return StreamEx.of(service.getRestServices())
                .flatCollection(RestService::getMethods)
                .filter(m -> restServiceParser.isRestMethodConformsPsi(m, psiMethod))
                .toList();
    }

    private Service findService(PsiClass pc) {
        // Classes are compared with PSI isEquivalentTo rather than by reference. If no service
        // interface matches, the result is null.
        return StreamEx.of(studioProject.getServices())
                .filter(service -> service.getInterfaceClass().isEquivalentTo(pc))
                .findFirst()
                .orElse(null);
    }

    public void registerMethod(RestServiceConfig config, PsiMethod psiMethod, String serviceName) {

        // Service names must match exactly. The first matching service receives the method, and
        // the method then returns.
        for (RestService restService : config.getRestServices()) {
            if (restService.getName().equals(serviceName)) {
                registerMethod(psiMethod, restService);
                return;
            }
        }

        // With no matching service, a new service element named serviceName is appended. If the
        // config has no services element, nothing is written.
        RestServicesElement servicesElement = config.getServicesElement();
        if (servicesElement != null) {
            RestServiceElement addedService = servicesElement.addService();
            addedService.getServiceName().setValue(serviceName);
            registerMethod(psiMethod, new RestService(addedService));
        }
    }

    /**
     * Adds a method element named after the Java method and one param element per parameter. Each
     * param gets the parameter's name and, when the type is a PsiType, its canonical text, such as
     * java.lang.String or java.util.List<java.lang.Long>. Other type kinds leave the param type
     * unset.
     */
    private void registerMethod(PsiMethod psiMethod, RestService jpaService) {
        RestMethodElement addedMethod = jpaService.getElement().addMethod();
        addedMethod.getMethodName().setValue(psiMethod.getName());
        for (JvmParameter parameter : psiMethod.getParameters()) {
            RestMethodParamElement addedParamElement = addedMethod.addParam();
            addedParamElement.getParamName().setValue(parameter.getName());
            JvmType paramType = parameter.getType();
            if(paramType instanceof PsiType) {
                addedParamElement.getParamType().setValue(((PsiType)paramType).getCanonicalText());
            }
        }
    }
}
