/*
 * Wraps one service-map XML entry: the tag's "key" attribute is the declared service name and its
 * "value" attribute is the fully qualified interface name, resolved to a PsiClass. getInstance
 * builds the wrapper and caches it on the tag. The other methods derive from that pair the
 * implementing class in a CORE module, the source languages, the resolved name and name expression
 * (from ServiceParser) and matching REST services (from RestServiceLoader). Equality and hashing
 * use the declared name plus the interface's qualified name, while ordering uses the resolved
 * name.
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
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Service implements Model, Comparable<Service> {
    /**
     * The entry this service was read from; getProject and the ServiceParser and RestServiceLoader
     * lookups all take their Project from this tag.
     */
    private final XmlTag serviceMapEntry;
    private final PsiClass interfaceClass;
    /**
     * The raw "key" attribute; getName instead asks ServiceParser for the name, so the two are
     * separate values.
     */
    private String declaredName;

    /**
     * Private, so instances come only from getInstance, which passes a resolved interface class
     * and a non-null declared name.
     */
    private Service(XmlTag tag, PsiClass interfaceClass, String declaredName) {
        this.serviceMapEntry = tag;
        this.interfaceClass = interfaceClass;
        this.declaredName = declaredName;
    }

    public static @Nullable Service getInstance(XmlTag tag) {
        // The wrapper is cached per tag and recomputed when the tag, the interface class or the
        // StudioProject service changes; StudioProject declares getModificationCount, which is how
        // it takes part in invalidation.
        return CachedValuesManager.getCachedValue(tag, () ->{
            Project project = tag.getProject();
            JavaPsiFacade instance = JavaPsiFacade.getInstance(project);
            // For example, an entry with key "app_FooService" and value "com.example.FooService"
            // gives serviceName "app_FooService" and ifaceName "com.example.FooService".
            String serviceName = tag.getAttributeValue("key");
            String ifaceName = tag.getAttributeValue("value");

            if (serviceName != null && ifaceName != null) {
                // allScope also covers library classes, so an interface from a dependency still
                // resolves.
                PsiClass ifaceClass = instance.findClass(ifaceName, GlobalSearchScope.allScope(project));
                if (ifaceClass != null) {
                    return new CachedValueProvider.Result<>(
                            new Service(tag, ifaceClass, serviceName),
                            tag,
                            ifaceClass,
                            StudioProject.getInstance(tag.getProject())
                    );
                } else {
                    // A null result tied to EVER_CHANGED is recomputed on every call, so an
                    // interface class that appears later is picked up on the next lookup.
                    return new CachedValueProvider.Result<>(null, ModificationTracker.EVER_CHANGED);
                }
            } else {
                // A missing key or value attribute also yields null, with the same
                // always-recompute dependency.
                return new CachedValueProvider.Result<>(null, ModificationTracker.EVER_CHANGED);
            }
        });
   }

    @Override
    public int compareTo(Service o) {
        // Orders by the resolved name, not declaredName, so sorting calls ServiceParser for both
        // operands; a result of 0 does not imply equals.
        return getName().compareTo(o.getName());
    }

    public String getName() {
        // The name is resolved per call by ServiceParser for this project, run through
        // MetadataUtil.ra.
        return MetadataUtil.ra(() -> ServiceParser.getInstance(getProject()).getServiceName(this));
    }

    public String getDeclaredName() {
        return declaredName;
    }

    @NotNull
    private Project getProject() {
        Project project = this.serviceMapEntry.getProject();

        return project;
    }

    @NotNull
    public PsiClass getInterfaceClass() {
        PsiClass psiClass = this.interfaceClass;

        return psiClass;
    }

    @Nullable
    public PsiClass getBeanClass() {
        // Module lookup decides which implementation counts as the bean.
        FileIndexFacade fileIndexFacade = FileIndexFacade.getInstance(getProject());

        // Only direct inheritors are searched, so a class that implements the interface through an
        // intermediate interface or superclass is not found.
        Query<PsiClass> query = DirectClassInheritorsSearch.search(getInterfaceClass());
        Collection<PsiClass> inheritors = query.findAll();

        return StreamEx.of(inheritors)
                .filter(i -> {
                    // getModuleForFile gives null for files outside project modules, such as
                    // library classes, and those are rejected; the first inheritor in a CORE
                    // module wins, otherwise the result is null.
                    Module module = fileIndexFacade.getModuleForFile(i.getContainingFile().getVirtualFile());
                    return module != null && CubaModule.fromModule(module) == CubaModule.CORE;
                })
                .findFirst()
                .orElse(null);
    }

    public SourceLanguage getLanguage() {
        // Any language other than Groovy, Kotlin included, maps to JAVA; if no language with ID
        // "Groovy" is registered, findLanguageByID returns null and the result is JAVA.
        return getInterfaceClass().getLanguage() == Language.findLanguageByID("Groovy") ?
                SourceLanguage.GROOVY : SourceLanguage.JAVA;
    }

    public XmlTag getServiceMapEntry() {
        return serviceMapEntry;
    }

    public SourceLanguage getBeanLanguage() {
        // With no CORE implementation the bean language falls back to JAVA.
        PsiClass beanClass = getBeanClass();
        if (beanClass == null) {
            return SourceLanguage.JAVA;
        } else {
            return beanClass.getLanguage() == Language.findLanguageByID("Groovy") ?
                    SourceLanguage.GROOVY : SourceLanguage.JAVA;
        }
    }

    public String getNameExpression() {
        return MetadataUtil.ra(() -> ServiceParser.getInstance(serviceMapEntry.getProject()).getServiceNameExpression(this));
    }

    public List<RestService> getRestServices() {
        return MetadataUtil.ra(() -> {
            RestServiceLoader restServiceLoader = RestServiceLoader.getInstance(serviceMapEntry.getProject());

            List<RestService> restServices = new ArrayList<>();
            // The callback returns true so processing continues through every config, collecting
            // each REST service whose name equals this service's resolved name; getName is
            // re-evaluated for each candidate.
            restServiceLoader.processConfigs(config -> {
                restServices.addAll(StreamEx.of(config.getRestServices())
                        .filter(restService -> restService.getName().equals(getName()))
                        .toList());
                return true;
            });

            return restServices;
        });

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so a subclass instance is never equal to a Service.
        if (o == null || getClass() != o.getClass()) return false;
        Service service = (Service) o;
        return Objects.equals(declaredName, service.declaredName) &&
                Objects.equals(getInterfaceClass().getQualifiedName(), service.getInterfaceClass().getQualifiedName());
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals, so equal services hash alike.
        return Objects.hash(declaredName, getInterfaceClass().getQualifiedName());
    }
}
