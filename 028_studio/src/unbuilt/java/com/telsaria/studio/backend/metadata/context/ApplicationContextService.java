/*
 * Declares the project service that lists application contexts, resolves their application
 * properties and decides which modules and files each context covers. AppPropertiesFacade relies
 * on getAllContexts, isContextInScope, resolveAppProperty and loadAppPropertyFiles. The
 * implementation is obtained from the IntelliJ service manager through getInstance.
 */
package com.telsaria.studio.backend.metadata.context;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.Processor;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class ApplicationContextService {

    public static ApplicationContextService getInstance(Project project) {
        return ServiceManager.getService(project, ApplicationContextService.class);
    }

    public abstract void processContexts(Processor<ApplicationContext> processor);

    public abstract List<ApplicationContext> getAllContexts();

    public abstract Set<String> getAllAppPropertyFileNames();

    public abstract Set<String> getAppPropertyFileNames(ApplicationContext ctx);

    @Nullable
    public abstract String getAppPropertyValue(ApplicationContext ctx, String name);

    @Nullable
    public abstract String resolveAppProperty(ApplicationContext ctx, String name);

    /**
     * The result may be null. AppPropertiesFacade returns the first in-scope context's result as
     * it is, even when it is null, and treats a blank or null value as a missing property.
     */
    @Nullable
    public abstract String resolveAppProperty(ApplicationContext ctx, String name, boolean expand);

    public abstract AppPropertyFileChain loadAppPropertyFiles(ApplicationContext ctx);

    @Nullable
    public abstract XmlTagValue getContextParamTagValue(XmlFile file, String paramName);

    public abstract boolean isContextInScope(Module module, ApplicationContext context);

    public abstract boolean isContextInScope(VirtualFile file, ApplicationContext context);
}
