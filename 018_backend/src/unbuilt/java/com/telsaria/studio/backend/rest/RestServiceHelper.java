/*
 * Links Java service methods with REST service method entries in the project's configs. Lookup
 * goes from a PSI method to the project Service whose interface is the method's class. It then
 * scans all of that service's REST methods and keeps those the parser says match the PSI method.
 * Registration writes a new method element into a config, either under an existing service of the
 * given name or, when none exists, under a newly added service element.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.dom.restservice.RestServiceElement;
import com.telsaria.studio.backend.dom.restservice.RestServicesElement;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.RestServiceConfig;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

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

    public static RestServiceHelper getInstance(Project project){
        return ServiceManager.getService(project, RestServiceHelper.class);
    }

    public List<RestMethod> findRestMethodForJavaMethod(PsiMethod psiMethod) {
        // A class that is not any service's interface yields no service and so an empty list.
        Service service = findService(psiMethod.getContainingClass());
        if (service == null) {
            return Collections.emptyList();
        }
        return StreamEx.of(service.getRestServices())
                .flatCollection(RestService::getMethods)
                .filter(method -> restServiceParser.isRestMethodConformsPsi(method, psiMethod))
                .toList();
    }

    private Service findService(PsiClass pc) {
        return StreamEx.of(studioProject.getServices())
                .filter(service -> service.getInterfaceClass().equals(pc))
                .findFirst()
                .orElse(null);
    }

    public void registerMethod(RestServiceConfig config, PsiMethod method, String serviceName) {
        // Service names compare case-sensitively, and only the first service with the name
        // receives the method.
        for (RestService service : config.getRestServices()) {
            if (service.getName().equals(serviceName)) {
                registerMethod(method, service);
                return;
            }
        }
        RestServicesElement servicesElement = config.getServicesElement();
        // When the config has no services element, nothing is written.
        if (servicesElement != null) {
            RestServiceElement serviceElement = servicesElement.addService();
            serviceElement.getServiceName().setValue(serviceName);
            registerMethod(method, new RestService(serviceElement));
        }
    }

    private void registerMethod(PsiMethod method, RestService service) {
        // Writes the method name and one param element per Java parameter, by name only and with
        // no type; calling it twice for the same method adds a second element.
        RestMethodElement methodElement = service.getElement().addMethod();
        methodElement.getMethodName().setValue(method.getName());
        for (JvmParameter parameter : method.getParameters()) {
            methodElement.addParam().getParamName().setValue(parameter.getName());
        }
    }
}
