/*
 * Declares a per-project service for finding application contexts and reading the app property
 * files that belong to them. The implementation is whatever the IntelliJ service container has
 * registered for this abstract type. Callers list the contexts, keep those in scope of a module or
 * file, and then resolve keys against them. The resolve methods can also report the PSI files a
 * value came from. PropertyValue holds a resolved value together with its raw text.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.common.Pair;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.Processor;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ApplicationContextService {

    /**
     * A ${name} placeholder in a property value.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Looks up the implementation registered for this abstract class in the project's service
     * container.
     */
    public static ApplicationContextService getInstance(Project project) {
        return ServiceManager.getService(project, ApplicationContextService.class);
    }

    public abstract void processContexts(Processor<ApplicationContext> processor);

    public abstract List<ApplicationContext> getAllContexts();

    public abstract Set<String> getAllAppPropertyFileNames();

    public abstract Set<String> getAppPropertyFileNames(ApplicationContext context);

    @Nullable
    public abstract String getAppPropertyValue(ApplicationContext context, String key);

    @Nullable
    public abstract String resolveAppProperty(ApplicationContext context, String key);

    @Nullable
    public abstract String resolveAppProperty(ApplicationContext context, String key, boolean items);

    /**
     * Searches the property files in libraries too.
     */
    public AppPropertyFileChain loadAppPropertyFiles(ApplicationContext context) {
        // Passes includeLibraries as true, so the chain also covers property files found in
        // libraries.
        return loadAppPropertyFiles(context, true);
    }

    public abstract AppPropertyFileChain loadAppPropertyFiles(ApplicationContext context, boolean includeLibraries);

    @Nullable
    public abstract XmlTagValue getContextParamTagValue(XmlFile webXmlFile, String paramName);

    /**
     * The pair holds the resolved value first and, second, the PSI files it was read from. The
     * NotNull contract means callers always get a pair, even for an unset key.
     */
    @NotNull
    public abstract Pair<PropertyValue, List<PsiFile>> resolveAppPropertyWithDependencies(ApplicationContext context, String key, boolean items);

    /**
     * Проверка контекста приложения на принадлежность к Module
     */
    public abstract boolean isContextInScope(Module module, ApplicationContext context);

    /**
     * Проверка файла на принадлежность к контексту приложения
     */
    public abstract boolean isContextInScope(VirtualFile virtualFile, ApplicationContext context);

    /**
     * A resolved app property: its value with placeholders replaced, and the raw value as written
     * in the properties file. EMPTY stands for a property that is not set.
     */
    public static class PropertyValue {
        /**
         * Shared instance whose getValue and getRawValue both return null.
         */
        public static final PropertyValue EMPTY = new PropertyValue(null, null);

        private final String value;
        private final String rawValue;

        public PropertyValue(@Nullable String value, @Nullable String rawValue) {
            this.value = value;
            this.rawValue = rawValue;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        @Nullable
        public String getRawValue() {
            return rawValue;
        }
    }
}
