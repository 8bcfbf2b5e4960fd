/*
 * Locates CUBA middleware service registrations in Spring XML context files and resolves them to
 * classes. Each public method starts from a module, either given or found from a PSI element, and
 * widens it to that module plus the modules it depends on, reduced to CUBA module roots. It then
 * collects the Spring context files named by the cuba.springContextConfig property of the
 * application contexts inside those modules. Finally it visits the remoteServices map entries of
 * ProxyBeanCreator beans in each file. The methods differ only in what they do with each entry:
 * resolve one name, collect every name, or hand resolved registrations to a caller's processor.
 */
package com.telsaria.studio.intellij.spring;

import com.google.common.annotations.VisibleForTesting;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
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

/**
 * Implementation of MiddlewareServiceSearch.
 */
public class MiddlewareServiceSearchImpl implements MiddlewareServiceSearch {

    /**
     * Project-level services, fetched once in the constructor and only read afterwards.
     */
    private final ProjectFileIndex projectFileIndex;
    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    private final ApplicationContextService appContextService;

    public MiddlewareServiceSearchImpl(Project project) {
        this.projectFileIndex = ProjectFileIndex.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.appContextService = ApplicationContextService.getInstance(project);
    }

    @Override
    @Nullable
    public PsiClass findService(Module module, String serviceName) {
        // A null module yields null, so the element overload below also returns null when the
        // element belongs to no module.
        if (module == null) {
            return null;
        }

        List<Module> modulesToScan = getModulesToScan(module);
        // Class lookup uses the module's scope with dependencies and libraries (the true flag
        // includes tests), which is wider than the context-file scan.
        GlobalSearchScope globalSearchScope = module.getModuleWithDependenciesAndLibrariesScope(true);

        List<XmlFile> springContextFiles = gatherSpringContextFiles(modulesToScan);
        // One-element array used as a mutable holder, because the lambda cannot assign a local
        // variable.
        PsiClass[] foundClass = new PsiClass[1];

        for (XmlFile xmlFile : springContextFiles) {
            visitServicesInFile(xmlFile, tag -> {
                String name = tag.getAttributeValue("key");
                if (StringUtils.equals(name, serviceName)) {
                    String value = tag.getAttributeValue("value");
                    // A matching entry with a blank value sets null rather than keeping an earlier
                    // result.
                    foundClass[0] = StringUtils.isBlank(value) ? null : javaPsiFacade.findClass(value, globalSearchScope);
                    // stop visiting
                    return false;
                }
                // Returning false above ends the walk of the current file only; the loop still
                // visits the remaining files, so the last file with a matching key sets the
                // result.
                return true;
            });
        }

        return foundClass[0];
    }

    @Override
    @Nullable
    public PsiClass findService(PsiElement element, String serviceName) {
        Module module = ModuleUtil.findModuleForPsiElement(element);

        return findService(module, serviceName);
    }

    @Override
    public Map<String, String> getAllServices(PsiElement element) {
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return Collections.emptyMap();
        }
        List<Module> modulesToScan = getModulesToScan(module);
        List<XmlFile> springContextFiles = gatherSpringContextFiles(modulesToScan);
        // LinkedHashMap keeps entries in file and tag order; a key that appears again replaces the
        // value but keeps the position of its first insertion.
        Map<String, String> result = new LinkedHashMap<>();
        for (XmlFile file : springContextFiles) {
            visitServicesInFile(file, tag -> {
                String name = tag.getAttributeValue("key");
                String value = tag.getAttributeValue("value");
                if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
                    // Values are stored as class-name strings without resolving them, so entries
                    // whose class cannot be found are still listed.
                    result.put(name, value);
                }
                return true;
            });
        }
        return result;
    }

    @Override
    public void walk(PsiElement element, Processor<ServiceRegistrationInfo> processor) {
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return;
        }
        List<Module> modulesToScan = getModulesToScan(module);

        GlobalSearchScope globalSearchScope = module.getModuleWithDependenciesAndLibrariesScope(true);
        List<XmlFile> springContextFiles = gatherSpringContextFiles(modulesToScan);
        for (XmlFile springContextFile : springContextFiles) {
            boolean processContinue = visitServicesInFile(springContextFile,
                    tag -> processTag(tag, globalSearchScope, processor));
            // A false from the caller's processor, passed up through processTag and
            // visitServicesInFile, ends the whole walk across all remaining files.
            if (!processContinue) {
                return;
            }
        }
    }

    private List<Module> getModulesToScan(Module module) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(module.getProject());

        // The module list starts with the module itself, followed by every module it depends on.
        List<Module> dependentModules = ModuleUtilCore.getAllDependentModules(module);
        List<Module> fullPathToScan = new ArrayList<>();
        fullPathToScan.add(module);
        fullPathToScan.addAll(dependentModules);
        // Modules that are not CUBA modules map to null and are dropped; the rest are replaced by
        // their CUBA module root, which is what application-context files are matched against.
        return StreamEx.of(fullPathToScan)
                .map(CubaModule::fromModule)
                .filter(Objects::nonNull)
                .map(cubaModuleManager::getModuleRoot)
                .toList();
    }

    private boolean isConfigFileInScope(List<Module> scopeModules, ApplicationContext applicationContext) {
        // The context counts as in scope only when its main file lies in one of the scan roots; a
        // file outside any module returns null and is excluded.
        Module contextFileModule = projectFileIndex.getModuleForFile(applicationContext.getMainFile().getVirtualFile());
        if (contextFileModule == null) {
            return false;
        }
        return scopeModules.contains(contextFileModule);
    }

    @VisibleForTesting
    protected List<XmlFile> gatherSpringContextFiles(List<Module> scopeModules) {
        List<XmlFile> xmlFiles = new ArrayList<>();
        Set<String> contextFilenames = new HashSet<>();
        for (ApplicationContext context : appContextService.getAllContexts()) {
            if (!isConfigFileInScope(scopeModules, context)) {
                continue;
            }
            String springContextConfig = appContextService.resolveAppProperty(context, "cuba.springContextConfig");
            // Contexts that do not define the property, or define it empty, contribute no files.
            if (StringUtils.isEmpty(springContextConfig)) {
                continue;
            }
            List<String> springContexts = NamingUtil.splitListOfFiles(springContextConfig);
            for (String contextFile : springContexts) {
                String normalizedName = NamingUtil.normalizePath(contextFile);
                // Names are de-duplicated after normalization, so a file listed by several
                // contexts is returned once. A name is recorded even when the file is not found,
                // so it is not searched for again.
                if (!contextFilenames.contains(normalizedName)) {
                    contextFilenames.add(normalizedName);

                    // The lookup uses the name as written, not the normalized form used for the
                    // duplicate check.
                    XmlFile foundFile = searchHelper.findFile(contextFile, XmlFile.class, true);
                    if (foundFile != null) {
                        xmlFiles.add(foundFile);
                    }
                }
            }
        }
        return xmlFiles;
    }

    /**
     * Runs through XML tags and invokes the consumer for each tag that represents a MiddlewareService.
     *
     * @return {@code false} if the visit has been stopped by the consumer
     */
    private boolean visitServicesInFile(XmlFile springContextFile, Processor<XmlTag> consumer) {
        XmlTag rootTag = springContextFile.getRootTag();
        if (rootTag == null) {
            // A file with no root tag has nothing to visit, so the walk goes on as if it had been
            // fully processed.
            return true;
        }

        // Only direct children of the root are examined, so beans nested deeper are not found.
        for (XmlTag child : rootTag.getSubTags()) {
            String name = child.getName();

            if (!"bean".equals(name)) {
                continue; // we are interested in beans only
            }
            String classValue = child.getAttributeValue("class");
            // Matches by substring, so any bean whose class name contains ProxyBeanCreator
            // qualifies; a bean without a class attribute is skipped.
            if (classValue == null || !classValue.contains("ProxyBeanCreator")) {
                continue;
            }

            XmlTag[] propertyTags = child.findSubTags("property");
            for (XmlTag property : propertyTags) {
                String propertyName = property.getAttributeValue("name");
                if (!"remoteServices".equals(propertyName)) {
                    continue;
                }

                // Only the first map inside the remoteServices property is read. For example,
                // entry key="a" value="b" inside that map reaches the consumer.
                XmlTag map = property.findFirstSubTag("map");
                if (map == null) {
                    continue;
                }

                XmlTag[] entries = map.findSubTags("entry");
                for (XmlTag entry : entries) {
                    boolean processContinue = consumer.process(entry);
                    if (!processContinue) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true, so the walk continues, when the key or value is blank or the class cannot be
     * resolved in the given scope. Otherwise it returns whatever the caller's processor returns.
     */
    private boolean processTag(XmlTag regTag, GlobalSearchScope globalSearchScope,
                               Processor<ServiceRegistrationInfo> processor) {
        String key = regTag.getAttributeValue("key");
        String value = regTag.getAttributeValue("value");
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            PsiClass serviceClass = javaPsiFacade.findClass(value, globalSearchScope);
            if (serviceClass != null) {
                return processor.process(new ServiceRegistrationInfo(serviceClass, key, regTag));
            }
        }
        return true;
    }
}
