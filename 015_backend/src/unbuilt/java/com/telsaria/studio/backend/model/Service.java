/*
 * Wraps one service-map XML entry, whose "key" attribute gives the declared name and whose "value"
 * attribute names the interface class, with the resolved interface class, cached per tag.
 * Instances come only from getInstance; the constructor is private. The display name, name
 * expression and matching REST services are worked out on demand through ServiceParser and
 * RestServiceLoader inside MetadataUtil.ra, and nothing is stored. The bean class is found among
 * the interface's direct inheritors. Equality and hashing use the declared name plus the
 * interface's qualified name, while ordering uses the parsed name.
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
    @NotNull
    private final PsiClass interfaceClass;
    /**
     * Holds the tag's "key" attribute as read when the instance was built.
     */
    private String declaredName;

    private Service(XmlTag serviceMapEntry, PsiClass interfaceClass, String declaredName) {
        this.serviceMapEntry = serviceMapEntry;
        this.interfaceClass = interfaceClass;
        this.declaredName = declaredName;
    }

    @Nullable
    public static Service getInstance(XmlTag sourceTag) {
        // The cached result is dropped when the tag, the resolved interface class or the
        // StudioProject instance changes, so edits to the XML or the class rebuild the Service.
        return CachedValuesManager.getCachedValue(sourceTag, () -> {
            Project project = sourceTag.getProject();
            JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
            String serviceNameVar = sourceTag.getAttributeValue("key");
            String serviceInterfaceFQN = sourceTag.getAttributeValue("value");
            // Both attributes are required; if either is missing, or the class cannot be found,
            // null is returned.
            if (serviceNameVar != null && serviceInterfaceFQN != null) {
                // allScope also searches library classes, so an interface outside the project's
                // sources still resolves.
                PsiClass pc = facade.findClass(serviceInterfaceFQN, GlobalSearchScope.allScope(project));
                if (pc != null) {
                    return new CachedValueProvider.Result<>(new Service(sourceTag, pc, serviceNameVar), sourceTag, pc, StudioProject.getInstance(sourceTag.getProject()));
                }
            }
            // A failed lookup is tied to EVER_CHANGED, so null is not kept and the lookup runs
            // again on the next call.
            return CachedValueProvider.Result.create(null, ModificationTracker.EVER_CHANGED);
        });
    }

    @Override
    public int compareTo(Service o) {
        // Orders by the parser-derived name rather than declaredName, so sorting can differ from
        // the raw "key" values.
        return getName().compareTo(o.getName());
    }

    @SuppressWarnings("ConstantConditions")
    public String getName() {
        // Asks the project's ServiceParser on every call, so the result follows the current state
        // of the parser.
        return MetadataUtil.ra(() -> ServiceParser.getInstance(getProject()).getServiceName(this));
    }

    public String getDeclaredName() {
        return declaredName;
    }

    @NotNull
    private Project getProject() {
        return serviceMapEntry.getProject();
    }

    @NotNull
    public PsiClass getInterfaceClass() {
        //noinspection ConstantConditions
        return interfaceClass;
    }

    @Nullable
    public PsiClass getBeanClass() {
        FileIndexFacade fi = FileIndexFacade.getInstance(getProject());
        // Only direct inheritors are searched, and only those whose file lies in a module that
        // CubaModule maps to CORE are kept; the first match wins, and null is returned when there
        // is none.
        return (PsiClass) StreamEx.of(DirectClassInheritorsSearch.search(getInterfaceClass()).findAll())
                .filter(psiClass -> {
                    Module module = fi.getModuleForFile(psiClass.getContainingFile().getVirtualFile());
                    return module != null && CubaModule.fromModule(module) == CubaModule.CORE;
                })
                .findFirst()
                .orElse(null);
    }

    public SourceLanguage getLanguage() {
        Language language = getInterfaceClass().getLanguage();
        // Only the Groovy language maps to GROOVY; any other language, including Kotlin, is
        // reported as JAVA.
        return language == Language.findLanguageByID("Groovy") ? SourceLanguage.GROOVY : SourceLanguage.JAVA;
    }

    public XmlTag getServiceMapEntry() {
        return serviceMapEntry;
    }

    public SourceLanguage getBeanLanguage() {
        PsiClass bean = getBeanClass();
        // An interface with no core implementation falls back to JAVA.
        if (bean == null) return SourceLanguage.JAVA;
        Language language = bean.getLanguage();
        return language == Language.findLanguageByID("Groovy") ? SourceLanguage.GROOVY : SourceLanguage.JAVA;
    }

    public String getNameExpression() {
        return MetadataUtil.ra(() ->
                ServiceParser.getInstance(serviceMapEntry.getProject()).getServiceNameExpression(this)
        );
    }

    public List<RestService> getRestServices() {
        return MetadataUtil.ra(() -> {
            RestServiceLoader loader = RestServiceLoader.getInstance(serviceMapEntry.getProject());
            List<RestService> services = new ArrayList<>();
            // processConfigs hands over each REST config in turn, and returning true lets it go on
            // to the next, so matches from every config are collected and duplicates across
            // configs are kept.
            loader.processConfigs(config -> {
                services.addAll(
                        StreamEx.of(config.getRestServices())
                                .filter(service -> service.getName().equals(getName()))
                                .toList()
                );
                return true;
            });
            return services;
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Service service = (Service) o;
        // The XML tag is left out, so two entries with the same key and the same interface name
        // are equal even when they come from different tags; hashCode below uses the same two
        // fields to stay consistent.
        return Objects.equals(declaredName, service.declaredName) &&
                Objects.equals(getInterfaceClass().getQualifiedName(), service.getInterfaceClass().getQualifiedName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaredName, getInterfaceClass().getQualifiedName());
    }
}
