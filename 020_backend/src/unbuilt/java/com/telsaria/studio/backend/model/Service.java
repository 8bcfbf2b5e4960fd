/*
 * Wraps one service map entry XML tag whose key attribute gives the declared name and whose value
 * attribute gives the service interface name. The interface, its implementing bean in the core
 * module, the source language and the matching REST services are resolved from the tag on each
 * call rather than stored, most of them inside MetadataUtil.ra. Equality and hashing depend on the
 * declared name and the resolved interface name.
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
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.DirectClassInheritorsSearch;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Service implements Model, Comparable<Service> {

    /**
     * The tag every lookup starts from; it supplies both the project and the interface name.
     */
    private final XmlTag serviceMapEntry;

    private String declaredName;

    private Service(XmlTag tag, String declaredName) {
        this.serviceMapEntry = tag;
        this.declaredName = declaredName;
    }

    /**
     * Returns null when either attribute is missing or no class with the value name exists in the
     * project or its libraries, so only entries with a resolvable interface become Services.
     */
    @Nullable
    public static Service create(XmlTag serviceMapEntry) {
        Project project = serviceMapEntry.getProject();

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

        String name = serviceMapEntry.getAttributeValue("key");
        String fqn = serviceMapEntry.getAttributeValue("value");
        if (name == null || fqn == null) {
            return null;
        }

        PsiClass clazz = javaPsiFacade.findClass(fqn, GlobalSearchScope.allScope(project));
        if (clazz == null) {
            return null;
        }
        return new Service(serviceMapEntry, name);
    }

    @Override
    public int compareTo(Service o) {
        return getName().compareTo(o.getName());
    }

    public String getName() {
        return MetadataUtil.ra(() -> ServiceParser.getInstance(getProject()).getServiceName(this));
    }

    public String getDeclaredName() {
        return declaredName;
    }

    @NotNull
    private Project getProject() {
        return serviceMapEntry.getProject();
    }

    @Nullable
    public PsiClass getInterfaceClass() {
        // Looks the interface up anew on each call, so the result follows the current state of the
        // index.
        return MetadataUtil.ra(() -> {
            String interfaceFqn = serviceMapEntry.getAttributeValue("value");
            if (interfaceFqn == null) {
                return null;
            }
            return JavaPsiFacade.getInstance(getProject())
                    .findClass(interfaceFqn, GlobalSearchScope.allScope(getProject()));
        });
    }

    @Nullable
    public PsiClass getBeanClass() {
        PsiClass result = null;

        FileIndexFacade fileIndexFacade = FileIndexFacade.getInstance(getProject());

        PsiClass interfaceClass = getInterfaceClass();
        if (interfaceClass == null) {
            return null;
        }
        // Of the direct inheritors, the first whose file belongs to a module mapped to
        // CubaModule.CORE is taken, so when several qualify the search order decides; null when
        // none does.
        StreamEx<PsiClass> streamEx = StreamEx.of(DirectClassInheritorsSearch.search(interfaceClass).findAll());
        Optional<PsiClass> firstOptional = streamEx
                .filter(pc -> {
                    Module module = fileIndexFacade.getModuleForFile(pc.getContainingFile().getVirtualFile());
                    return module != null && CubaModule.fromModule(module) == CubaModule.CORE;
                })
                .findFirst();
        if (firstOptional.isPresent()) {
            result = firstOptional.get();
        }

        return result;
    }

    public SourceType getLanguage() {
        PsiClass interfaceClass = getInterfaceClass();
        // Groovy only when the interface exists and its language is Groovy; otherwise, including a
        // missing interface, Java.
        return interfaceClass != null && interfaceClass.getLanguage() == Language.findLanguageByID("Groovy")
                ? SourceType.GROOVY
                : SourceType.JAVA;
    }

    public XmlTag getServiceMapEntry() {
        return serviceMapEntry;
    }

    public SourceType getBeanLanguage() {
        PsiClass beanClass = getBeanClass();
        // Without a core bean class the language defaults to Java.
        if (beanClass == null) {
            return SourceType.JAVA;
        }

        return beanClass.getLanguage() == Language.findLanguageByID("Groovy")
                ? SourceType.GROOVY
                : SourceType.JAVA;
    }

    public String getNameExpression() {
        return MetadataUtil.ra(() -> {
            ServiceParser parser = ServiceParser.getInstance(serviceMapEntry.getProject());
            return parser.getServiceNameExpression(Service.this);
        });
    }

    public List<RestService> getRestServices() {
        return MetadataUtil.ra(() -> {
            RestServiceLoader loader = RestServiceLoader.getInstance(serviceMapEntry.getProject());
            List<RestService> restServices = new ArrayList<>();
            // The processor returns true so every config is visited, collecting from all of them
            // the REST services whose name equals this service's name; getName is evaluated again
            // for each candidate.
            loader.processConfigs(config -> {
                restServices.addAll(
                        StreamEx.of(config.getRestServices())
                                .filter(restService -> restService.getName().equals(getName()))
                                .toList()
                );
                return true;
            });
            return restServices;
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Service service = (Service) o;
        // The interface name is resolved at call time, so two Services are equal only while their
        // interfaces resolve to the same name, and two unresolved interfaces count as equal.
        return Objects.equals(declaredName, service.declaredName) &&
                Objects.equals(getInterfaceFqn(), service.getInterfaceFqn());
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaredName, getInterfaceFqn());
    }

    @Nullable
    private String getInterfaceFqn() {
        PsiClass interfaceClass = getInterfaceClass();
        return interfaceClass == null ? null : interfaceClass.getQualifiedName();
    }
}
