/*
 * Finds the middleware services declared in Spring XML context files that a module can see.
 * Services appear as entry tags, key being the service name and value the interface class name,
 * inside the remoteServices map of a ProxyBeanCreator bean. Each public query finds the module of
 * the given PSI element and widens it to the CUBA module roots to scan. It then gathers the files
 * named by the cuba.springContextConfig property of the application contexts in those roots, and
 * walks their entries with a TagProcessor. Class names are resolved in the module scope with
 * dependencies, libraries and tests.
 */
package com.telsaria.studio.intellij.spring;

import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class MiddlewareServiceSearch {

    private final ProjectFileIndex projectFileIndex;
    private final SearchHelper searchHelper;
    final JavaPsiFacade javaPsiFacade;
    private final ApplicationContextService appContextService;

    public MiddlewareServiceSearch(ProjectFileIndex projectFileIndex, SearchHelper searchHelper,
                                   JavaPsiFacade javaPsiFacade, ApplicationContextService appContextService) {
        this.projectFileIndex = projectFileIndex;
        this.searchHelper = searchHelper;
        this.javaPsiFacade = javaPsiFacade;
        this.appContextService = appContextService;
    }

    public static MiddlewareServiceSearch getInstance(Project project) {
        return ServiceManager.getService(project, MiddlewareServiceSearch.class);
    }


    /**
     * Returns null when the element has no module, when no entry has the given key, when the
     * matching value is blank, or when that class cannot be found in the scope.
     */
    @Nullable
    public PsiClass findService(PsiElement psiElement, String serviceName) {
        Module module = ModuleUtil.findModuleForPsiElement(psiElement);
        if (module == null) {
            return null;
        }

        List<Module> modules = getModulesToScan(module);

        GlobalSearchScope searchScope = module.getModuleWithDependenciesAndLibrariesScope(true);
        List<XmlFile> springContextFiles = gatherSpringContextFiles(modules);

        // A one-element array lets the lambda store the result, since a lambda cannot assign a
        // local variable of the enclosing method.
        PsiClass[] ref = new PsiClass[1];

        for (XmlFile springContextFile : springContextFiles) {
            // Returning true on a match ends the scan of this file only; the outer loop goes on,
            // so when several files declare the same key the last of them decides the result, even
            // if its value is blank.
            TagProcessor visitor = (tag, scope) -> {
                if (StringUtils.equals(tag.getAttributeValue("key"), serviceName)) {
                    String value = tag.getAttributeValue("value");
                    if (StringUtils.isBlank(value)) {
                        ref[0] = null;
                    } else {
                        PsiClass psiClass = javaPsiFacade.findClass(value, searchScope);
                        ref[0] = psiClass;
                    }
                    return true;
                }
                return false;
            };
            visitServicesInFile(springContextFile, searchScope, visitor);
        }

        return ref[0];
    }

    /**
     * Returns every entry with a non-blank key and value, mapping service name to class name as a
     * plain string without resolving it; an element without a module gives an empty map.
     */
    public Map<String, String> getAllServices(PsiElement psiElement) {
        Module module = ModuleUtil.findModuleForPsiElement(psiElement);
        if (module == null) {
            return Collections.emptyMap();
        }

        List<Module> modules = getModulesToScan(module);

        GlobalSearchScope searchScope = module.getModuleWithDependenciesAndLibrariesScope(true);
        List<XmlFile> springContextFiles = gatherSpringContextFiles(modules);

        // LinkedHashMap keeps first-seen order: keys a, b, then a again in a later file give the
        // order a, b, with the later value stored for a.
        Map<String, String> map = new LinkedHashMap<>();

        for (XmlFile springContextFile : springContextFiles) {
            TagProcessor visitor = (tag, scope) -> {
                String key = tag.getAttributeValue("key");
                String value = tag.getAttributeValue("value");

                if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                    map.put(key, value);
                }

                // Always false, so every entry of every file is visited.
                return false;
            };
            visitServicesInFile(springContextFile, searchScope, visitor);
        }

        return map;
    }

    /**
     * Calls the visitor for each entry whose class resolves, file by file in the order
     * gatherSpringContextFiles returns them; a true from the visitor ends the current file and the
     * break below skips the remaining files.
     */
    public void walk(PsiElement psiElement, Visitor visitor) {
        Module module = ModuleUtil.findModuleForPsiElement(psiElement);
        if (module == null) {
            return;
        }

        List<Module> modules = getModulesToScan(module);

        GlobalSearchScope searchScope = module.getModuleWithDependenciesAndLibrariesScope(true);
        List<XmlFile> springContextFiles = gatherSpringContextFiles(modules);

        for (XmlFile springContextFile : springContextFiles) {
            TagProcessor tagVisitor = (tag, scope) -> processTag(tag, scope, visitor);
            boolean stopped = visitServicesInFile(springContextFile, searchScope, tagVisitor);
            if (stopped) {
                break;
            }
        }
    }

    /**
     * Walks the same service declarations as walk(element, visitor), each handed over as a
     * {@link ServiceRegistrationInfo}; the walk stops when the processor returns false.
     */
    public void walk(PsiElement psiElement, Processor<ServiceRegistrationInfo> processor) {
        // Visitor signals stop with true while Processor signals stop with false, hence the
        // negation.
        walk(psiElement, (tag, serviceName, serviceClass) -> !processor.process(new ServiceRegistrationInfo(serviceClass, serviceName, tag)));
    }

    /**
     * Starts from the module plus the modules ModuleUtilCore.getAllDependentModules returns for
     * it, keeps those that map to a CubaModule and replaces each with its module root, so the list
     * may hold the same root more than once.
     */
    private List<Module> getModulesToScan(Module module) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(module.getModuleScope().getProject());

        List<Module> allDependentModules = ModuleUtilCore.getAllDependentModules(module);
        List<Module> modules = new ArrayList<>();
        modules.add(module);
        modules.addAll(allDependentModules);

        return StreamEx.of(modules)
                .map(CubaModule::fromModule).filter(Objects::nonNull)
                .map(cubaModuleManager::getModuleRoot)
                .toList();
    }

    /**
     * A context counts only when the module owning its main file is one of the scanned roots; a
     * file with no module gives null and is excluded.
     */
    private boolean isConfigFileInScope(List<Module> modules, ApplicationContext appContext) {
        Module module = projectFileIndex.getModuleForFile(appContext.getMainFile().getVirtualFile());
        return module != null && modules.contains(module);
    }

    /**
     * Files are deduplicated by normalized path across all contexts, so a file named by several
     * contexts is returned once, at the position of its first mention; names SearchHelper cannot
     * find are skipped.
     */
    private List<XmlFile> gatherSpringContextFiles(List<Module> modules) {
        List<XmlFile> result = new ArrayList<>();

        Set<String> processedFiles = new HashSet<>();
        List<ApplicationContext> applicationContexts = appContextService.getAllContexts();
        for (ApplicationContext appContext : applicationContexts) {
            if (!isConfigFileInScope(modules, appContext)) {
                continue;
            }

            String springContextList = appContextService.resolveAppProperty(appContext, "cuba.springContextConfig");
            if (!StringUtils.isEmpty(springContextList)) {
                String[] files = NamingUtil.splitListOfFiles(springContextList);
                for (String file : files) {
                    file = NamingUtil.normalizePath(file);
                    if (!processedFiles.contains(file)) {
                        processedFiles.add(file);
                        XmlFile xmlFile = searchHelper.findFile(file, XmlFile.class, true);
                        if (xmlFile != null) {
                            result.add(xmlFile);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true only when the visitor asked to stop; a file without a root tag, or without a
     * ProxyBeanCreator bean, gives false with no visit.
     */
    private boolean visitServicesInFile(XmlFile file, GlobalSearchScope searchScope, TagProcessor visitor) {
        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            return false;
        }

        // Only direct children of the root tag are examined, so beans nested deeper are not seen.
        XmlTag[] beans = rootTag.getSubTags();
        for (XmlTag bean : beans) {
            String tagName = bean.getName();
            String beanClassName = bean.getAttributeValue("class");

            // search for
            // <bean class="...ProxyBeanCreator">

            if ("bean".equals(tagName) && beanClassName != null && beanClassName.contains("ProxyBeanCreator")) {
                for (XmlTag propertyTag : bean.findSubTags("property")) {
                    String propertyName = propertyTag.getAttributeValue("name");
                    if ("remoteServices".equals(propertyName)) {
                        XmlTag mapTag = propertyTag.findFirstSubTag("map");
                        if (mapTag != null) {
                            XmlTag[] entryTags = mapTag.findSubTags("entry");
                            for (XmlTag entryTag : entryTags) {
                                boolean stop = visitor.process(entryTag, searchScope);
                                if (stop) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param tag an entry tag
     */
    final boolean processTag(XmlTag tag, GlobalSearchScope searchScope, Visitor visitor) {
        String key = tag.getAttributeValue("key");
        String value = tag.getAttributeValue("value");

        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            PsiClass psiClass = javaPsiFacade.findClass(value, searchScope);
            if (psiClass != null) {
                boolean stop = visitor.visit(tag, key, psiClass);
                if (stop) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Return true from visit to stop the walk.
     */
    public interface Visitor {
        boolean visit(XmlTag tag, String serviceName, PsiClass serviceInterface);
    }

    /**
     * Return true to stop processing the current file.
     */
    public interface TagProcessor {
        boolean process(XmlTag tag, GlobalSearchScope searchScope);
    }

    /**
     * Holds information about service declaration in XML context files. Usage:
     * <code>&lt;entry key="serviceName" value="serviceClassName"/&gt;</code>.
     */
    public static class ServiceRegistrationInfo {
        public final PsiClass serviceClass;
        public final String serviceName;
        public final XmlTag regTag;

        public ServiceRegistrationInfo(PsiClass serviceClass, String serviceName, XmlTag regTag) {
            this.serviceClass = serviceClass;
            this.serviceName = serviceName;
            this.regTag = regTag;
        }
    }

}
