package com.telsaria.studio.intellij.spring;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Finds middleware services declarations in Spring context files in CUBA applications.
 */
public interface MiddlewareServiceSearch {

    /**
     * @return instance of MiddlewareServiceSearch
     */
    static MiddlewareServiceSearch getInstance(Project project) {
        // Project-level service, so each project has its own instance.
        return ServiceManager.getService(project, MiddlewareServiceSearch.class);
    }

    /**
     * Finds a class which implements the passed service. Looks only in the specified module and all
     * modules it depends on.
     *
     * @param module      module to lookup in, together with its dependencies.
     * @param serviceName name of the service to seek.
     * @return PsiClass instance of a middleware service or {@code null} if it cannot be found.
     */
    @Nullable
    PsiClass findService(Module module, String serviceName);

    /**
     * Finds a class, that implements the service. Limits scope of the search to the element's module
     * and its dependencies.
     *
     * @param element     element in the module to lookup in.
     * @param serviceName name of the service to seek.
     * @return PsiClass instance of a middleware service or {@code null} if it cannot be found.
     */
    @Nullable
    PsiClass findService(PsiElement element, String serviceName);

    /**
     * Returns all available services for the given PsiElement in its module and its dependencies. Key of the returned
     * map is the name of the service, value is a full name of the {@link PsiClass} which implements the service.
     *
     * @param element element in the module to lookup in.
     * @return a map of all the available services in the module.
     */
    Map<String, String> getAllServices(PsiElement element);


    /**
     * Walks over all available service declarations in the context files, that are relevant to the element's module.
     *
     * @param element   element to find module to limit scope of search.
     * @param processor processor to handle found instances of {@link ServiceRegistrationInfo}
     */
    void walk(PsiElement element, Processor<ServiceRegistrationInfo> processor);


    /**
     * Holds information about service declaration in XML context files. Usage:
     * <code>&lt;entry key="serviceName" value="serviceClassName"/&gt;</code>.
     */
    class ServiceRegistrationInfo {
        /**
         * Class resolved from the entry's "value" attribute within the module, its dependencies
         * and libraries.
         */
        public final PsiClass serviceClass;
        /**
         * Taken from the entry's "key" attribute.
         */
        public final String serviceName;
        /**
         * The <entry> tag the name and class were read from, so callers can navigate to or edit
         * the declaration.
         */
        public final XmlTag regTag;

        /**
         * Stores the given references as they are. Fields are final, so an instance never changes
         * after construction.
         */
        public ServiceRegistrationInfo(PsiClass serviceClass, String serviceName, XmlTag regTag) {
            this.serviceClass = serviceClass;
            this.serviceName = serviceName;
            this.regTag = regTag;
        }
    }
}
