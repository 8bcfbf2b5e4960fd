/*
 * Represents one entry of a service map XML tag, whose key attribute is the declared name and
 * whose value attribute names the service interface class. create resolves that interface and
 * gives null when either attribute or the class is missing. The effective name comes from
 * ServiceParser and drives both ordering and matching against REST service configs. The bean class
 * is found among the direct implementers that live in the CORE module.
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

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Service implements Model, Comparable<Service> {

  /**
   * Source tag; it also supplies the project used by every lookup.
   */
  private final XmlTag serviceMapEntry;
  private String declaredName;
  private PsiClass interfaceClass;

  private Service(XmlTag serviceMapEntry, String declaredName, PsiClass interfaceClass) {
    this.serviceMapEntry = serviceMapEntry;
    this.declaredName = declaredName;
    this.interfaceClass = interfaceClass;
  }

  @Nullable
  public static Service create(XmlTag serviceMapEntry) {
    Project project = serviceMapEntry.getProject();
    JavaPsiFacade facade = JavaPsiFacade.getInstance(project);

    String key = serviceMapEntry.getAttributeValue("key");
    String value = serviceMapEntry.getAttributeValue("value");

    if (key != null && value != null) {

      // The search covers all project and library classes, so an interface in a dependency also
      // resolves.
      PsiClass interfaceClass = facade.findClass(value, GlobalSearchScope.allScope(project));
      if (interfaceClass == null) {
        return null;
      }

      return new Service(serviceMapEntry, key, interfaceClass);
    } else {
      return null;
    }
  }

  @Override
  public int compareTo(Service o) {
    return getName().compareTo(o.getName());
  }

  public String getName() {
    return MetadataUtil.ra(() -> {
      return ServiceParser.getInstance(getProject()).getServiceName(this);
    });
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
    return interfaceClass;
  }

  @Nullable
  public PsiClass getBeanClass() {
    FileIndexFacade fileIndexFacade = FileIndexFacade.getInstance(getProject());

    return StreamEx.of(DirectClassInheritorsSearch.search(getInterfaceClass()).findAll())
            .filter(inheritor -> {
              Module module = fileIndexFacade.getModuleForFile(inheritor.getContainingFile().getVirtualFile());
              return module != null && CubaModule.fromModule(module) == CubaModule.CORE;
            })
            .findFirst()
            .orElse(null);
  }

  public SourceType getLanguage() {
    // Groovy interfaces map to GROOVY, and every other language maps to JAVA.
    return getInterfaceClass().getLanguage() == Language.findLanguageByID("Groovy") ? SourceType.GROOVY : SourceType.JAVA;
  }

  public XmlTag getServiceMapEntry() {
    return serviceMapEntry;
  }

  /**
   * Falls back to JAVA when no bean class is found.
   */
  public SourceType getBeanLanguage() {
    PsiClass beanClass = getBeanClass();
    if (beanClass == null) return SourceType.JAVA;

    return beanClass.getLanguage() == Language.findLanguageByID("Groovy") ? SourceType.GROOVY : SourceType.JAVA;
  }

  public String getNameExpression() {
    return MetadataUtil.ra(() -> {
      return ServiceParser.getInstance(serviceMapEntry.getProject()).getServiceNameExpression(this);
    });
  }

  /**
   * Visits every config, since the callback always returns true. It keeps the REST services whose
   * name equals this service's parsed name, preserving config order.
   */
  public List<RestService> getRestServices() {
    return MetadataUtil.ra(() -> {
      RestServiceLoader restServiceLoader = RestServiceLoader.getInstance(serviceMapEntry.getProject());

      List<RestService> result = new ArrayList<>();

      restServiceLoader.processConfigs(restServiceConfig -> {
        List<RestService> restServices = StreamEx.of(restServiceConfig.getRestServices())
                .filter(restService -> restService.getName().equals(getName()))
                .toList();
        result.addAll(restServices);

        return true;
      });

      return result;
    });
  }
}
