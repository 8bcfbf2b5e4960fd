/*
 * Wraps one service map entry XML tag together with the interface class that its value attribute
 * names. getInstance builds each wrapper through IntelliJ cached values, so repeated lookups on
 * the same tag reuse one instance until the tag, the class or the studio project object changes.
 * The displayed name, name expression, bean class and REST services are computed on demand through
 * project services. Equality and hashing rest only on the declared key and the interface's
 * qualified name, and ordering compares the computed names.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.backend.serviced.ServiceParser;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.lang.Language;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.DirectClassInheritorsSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Service implements Model, Comparable<Service> {
    private final XmlTag serviceMapEntry;
    private final PsiClass interfaceClass;
    /**
     * Holds the tag's key attribute as read at construction; getName does not read this field and
     * resolves the name separately through ServiceParser.
     */
    private String declaredName;

    private Service(XmlTag serviceMapEntry, PsiClass interfaceClass, String name) {
        this.serviceMapEntry = serviceMapEntry;
        this.interfaceClass = interfaceClass;
        this.declaredName = name;
    }

    @Nullable
    public static Service getInstance(XmlTag tag) {
        // The provider runs on a cache miss. Both the key and value attributes must be present,
        // and the value must resolve to a class in the all-project scope, otherwise null is
        // cached.
        return CachedValuesManager.getCachedValue(tag, () -> {
            Project project = tag.getProject();
            JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
            String name = tag.getAttributeValue("key");
            String value = tag.getAttributeValue("value");
            if (name != null && value != null) {
                PsiClass aClass = facade.findClass(value, GlobalSearchScope.allScope(project));
                if (aClass != null) {
                    return new CachedValueProvider.Result<>(new Service(tag, aClass, name), tag, aClass, StudioProject.getInstance(tag.getProject()));
                }
            }
            // A null result is tied to EVER_CHANGED, so it is recomputed on the next call instead
            // of being kept.
            return new CachedValueProvider.Result<>(null, ModificationTracker.EVER_CHANGED);
        });
    }

    @Override
    public int compareTo(Service o) {
        // Each comparison resolves both names through ServiceParser, so sorting calls it many
        // times.
        return getName().compareTo(o.getName());
    }

    public String getName() {
        return MetadataUtil.ra(
                () -> ServiceParser.getInstance(getProject()).getServiceName(this));
    }

    public String getDeclaredName() {
        return this.declaredName;
    }

    @NotNull
    private Project getProject() {
        Project project = serviceMapEntry.getProject();
        if (project == null) {
            // reportNullArgument always throws IllegalStateException, so a null project never
            // reaches the caller.
            reportNullArgument(0);
        }

        return project;
    }

    @NotNull
    public PsiClass getInterfaceClass() {
        PsiClass interfaceClass = this.interfaceClass;
        if (interfaceClass == null) {
            reportNullArgument(1);
        }

        return interfaceClass;
    }

    @Nullable
    public PsiClass getBeanClass() {
        FileIndexFacade facade = FileIndexFacade.getInstance(getProject());
        // Only direct implementors are searched, and the first one whose file lies in the CORE
        // module is returned. Classes outside any module are skipped.
        return StreamEx.of(DirectClassInheritorsSearch.search(getInterfaceClass()).findAll())
                .filter(aClass -> {
                    Module aModule = facade.getModuleForFile(aClass.getContainingFile().getVirtualFile());
                    return aModule != null && CubaModule.fromModule(aModule) == CubaModule.CORE;
                })
                .findFirst().orElse(null);
    }

    public SourceType getLanguage() {
        // Any language other than Groovy is reported as JAVA.
        return getInterfaceClass().getLanguage() == Language.findLanguageByID("Groovy") ? SourceType.GROOVY : SourceType.JAVA;
    }

    public XmlTag getServiceMapEntry() {
        return serviceMapEntry;
    }

    public SourceType getBeanLanguage() {
        PsiClass beanClass = getBeanClass();
        if (beanClass == null) {
            // When no core implementor is found, the bean is taken to be Java.
            return SourceType.JAVA;
        }
        return beanClass.getLanguage() == Language.findLanguageByID("Groovy") ? SourceType.GROOVY : SourceType.JAVA;
    }

    public String getNameExpression() {
        return MetadataUtil.ra(
                () -> ServiceParser.getInstance(serviceMapEntry.getProject()).getServiceNameExpression(this));
    }

    public List<RestService> getRestServices() {
        return MetadataUtil.ra(() -> {
            RestServiceLoader loader = RestServiceLoader.getInstance(serviceMapEntry.getProject());
            List<RestService> restServices = new ArrayList<>();
            loader.processConfigs(config -> {
                // Matches from all configs collect in one list. getName() is evaluated again for
                // each REST service it is compared against.
                restServices.addAll(
                        (StreamEx.of(config.getRestServices())
                                .filter(restService -> restService.getName().equals(getName())))
                                .toList());
                return true;
            });
            return restServices;
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Service service = (Service) o;
        // Equality ignores the tag itself, so two entries with the same key and the same interface
        // qualified name are equal even when they sit in different files.
        return Objects.equals(declaredName, service.declaredName) &&
                Objects.equals(getInterfaceClass().getQualifiedName(), service.getInterfaceClass().getQualifiedName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaredName, getInterfaceClass().getQualifiedName());
    }

    /**
     * Always throws. Level 1 names getInterfaceClass in the message, and any other level names
     * getProject.
     */
    private static void reportNullArgument(int level) {
        String methodName;
        switch (level) {
            case 1:
                methodName = "getInterfaceClass";
                break;
            default:
                methodName = "getProject";
        }

        Object[] args = new Object[]{"com/telsaria/studio/backend/model/Service", methodName};
        String message = String.format("@NotNull method %s.%s must not return null", args);
        throw new IllegalStateException(message);
    }
}
