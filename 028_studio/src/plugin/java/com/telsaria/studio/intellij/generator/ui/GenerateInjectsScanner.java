/*
 * Gathers everything a controller or bean class could have injected and turns each item into an
 * entry with a path, field name, class and category. getInitInfo chooses the mix by class kind.
 * Spring beans get services, infrastructure, project beans and configs. Screen controllers also
 * get entries read from their XML descriptor. Composite descriptor classes get everything except
 * descriptor content. Descriptor gatherers resolve the root tag and sort results by variable name,
 * and nested actions are handed to GatherActionsProcessor, which calls back into the two action
 * class lookups at the end.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.backend.serviced.SpringXmlParser;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.metadata.HardcodedProjectBeans;
import com.telsaria.studio.intellij.metadata.InfrastructureInterfaces;
import com.telsaria.studio.intellij.metadata.ScreensApiInterfaces;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch.ServiceRegistrationInfo;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.ACTION;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.CONFIG;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.INFRASTRUCTURE;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.PROJECT_BEANS;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.SCREEN_API;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.SERVICE;

public class GenerateInjectsScanner {

    /**
     * Returns the project-level service, so callers within one project share one scanner.
     */
    public static GenerateInjectsScanner getInstance(Project project) {
        return ServiceManager.getService(project, GenerateInjectsScanner.class);
    }

    protected final Project project;
    private final MiddlewareServiceSearch serviceSearch;
    protected final PlatformVersion platformVersion;
    protected final WindowDescriptorService windowDescriptorService;
    protected final EntitySearch entitySearch;
    protected final PsiNameHelper nameHelper;
    private final XmlInheritanceProcessor xmlInheritanceProcessor;
    protected final JavaPsiFacade javaPsiFacade;
    protected final BeanSearch beanSearch;

    public GenerateInjectsScanner(Project project,
                                  MiddlewareServiceSearch serviceSearch,
                                  PlatformVersion platformVersion,
                                  WindowDescriptorService windowDescriptorService,
                                  EntitySearch entitySearch,
                                  PsiNameHelper nameHelper, XmlInheritanceProcessor xmlInheritanceProcessor,
                                  JavaPsiFacade javaPsiFacade, BeanSearch beanSearch) {
        this.project = project;
        this.serviceSearch = serviceSearch;
        this.platformVersion = platformVersion;
        this.windowDescriptorService = windowDescriptorService;
        this.entitySearch = entitySearch;
        this.nameHelper = nameHelper;
        this.xmlInheritanceProcessor = xmlInheritanceProcessor;
        this.javaPsiFacade = javaPsiFacade;
        this.beanSearch = beanSearch;
    }

    /**
     * The checks are ordered: a class annotated as a Spring bean is handled as a bean even if it
     * also looks like a screen controller. A class matching none of the three kinds gets an error
     * result with no objects.
     */
    public InjectInfo getInitInfo(PsiClass pc) {
        if (SpringUtils.isAnnotatedAsBean(pc)) {
            return getInitInfoForBeans(pc);
        } else if (CubaWindows.isScreenController(pc)) {
            XmlFile file = windowDescriptorService.findDescriptor(pc);
            List<InjectableObject> objects = new ArrayList<>();
            // Without a descriptor file, only the sources that do not come from XML are offered.
            if (file != null) {
                // Legacy controllers get datasources; newer ones get data containers and loaders
                // instead.
                if (CubaWindows.isLegacyScreenController(pc)) {
                    objects.addAll(gatherDatasources(file));
                } else {
                    objects.addAll(gatherDataContainers(file));
                    objects.addAll(gatherDataLoaders(file));
                }
                objects.addAll(gatherComponents(file));
                objects.addAll(gatherActions(file));
            }
            objects.addAll(gatherScreensApi(pc));
            objects.addAll(gatherInfrastructure(pc));
            // Project beans are collected after the screens API and infrastructure entries, so a
            // bean whose class already appears in the list is skipped. Services and configs are
            // appended afterwards and are not checked against beans.
            collectProjectBeans(pc, objects);
            objects.addAll(gatherMiddlewareServices(pc));
            objects.addAll(gatherConfigs(pc));
            return new InjectInfo(objects);
        } else if (pc.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            List<InjectableObject> objects = new ArrayList<>();
            objects.addAll(gatherScreensApi(pc));
            objects.addAll(gatherInfrastructure(pc));
            collectProjectBeans(pc, objects);
            objects.addAll(gatherMiddlewareServices(pc));
            objects.addAll(gatherConfigs(pc));
            return new InjectInfo(objects);
        } else {
            return new InjectInfo("Current class is not a CUBA controller");
        }
    }

    /**
     * Runs the descriptor gatherers in the order datasources, data containers, data loaders,
     * components, actions, and returns the first object whose path equals the given one. It
     * returns null when nothing matches or the file is not a window descriptor. Both legacy and
     * newer data sources are searched, whatever the controller kind.
     */
    public InjectableObject findInjectableObjectByPath(XmlFile file, String path) {
        if (CubaWindows.isWindowDescriptor(file)) {
            return StreamEx.<Function<XmlFile, Collection<InjectableObject>>>of(this::gatherDatasources, this::gatherDataContainers, this::gatherDataLoaders, this::gatherComponents, this::gatherActions)
                    .flatCollection(f -> f.apply(file))
                    .filter(o -> Objects.equals(o.getPath(), path))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    public Collection<InjectableObject> gatherDataLoaders(XmlFile file) {
        List<InjectableObject> loaders = windowDescriptorService.gatherDataLoaders(file);
        sortById(loaders);
        return loaders;
    }

    public List<InjectableObject> gatherDataContainers(XmlFile file) {
        List<InjectableObject> dataContainers = windowDescriptorService.gatherDataContainers(file, false);
        sortById(dataContainers);
        return dataContainers;
    }

    private InjectInfo getInitInfoForBeans(PsiClass pc) {
        List<InjectableObject> objects = new ArrayList<>();
        objects.addAll(gatherMiddlewareServices(pc));
        objects.addAll(gatherInfrastructure(pc));
        collectProjectBeans(pc, objects);
        objects.addAll(gatherConfigs(pc));
        return new InjectInfo(objects);
    }

    /**
     * Appends one entry per bean definition class, named from its simple class name, then appends
     * the hardcoded interfaces without a duplicate check.
     */
    private void collectProjectBeans(PsiClass pc, List<InjectableObject> objects) {
        // CUBA scans specific packages for screen controllers
        // we need to guess which packages we should scan
        // let's construct a package prefix for all fqn's to scan
        List<String> packageScans = new ArrayList<>();
        // Package scans are read only for screen controllers, from the Spring XML files named by
        // two app properties of the web and gui modules. For other classes the prefix list stays
        // empty, so no bean is excluded by package.
        if (CubaWindows.isScreenController(pc)) {
            SpringXmlParser springXmlParser = SpringXmlParser.getInstance(project);
            SearchHelper searchHelper = SearchHelper.getInstance(project);
            List<String> properties = AppPropertiesFacade.getInstance(project).getProperties(
                    new CubaModule[]{CubaModule.WEB, CubaModule.GUI}, new String[]{"cuba.dispatcherSpringContextConfig", "cuba.restSpringContextConfig"});
            for (String property : properties) {
                XmlFile file = searchHelper.findFile(property, XmlFile.class, true);
                springXmlParser.collectPackageScans(file, packageScans);
            }
        }

        // The trailing dot keeps a scan of com.acme.web from excluding classes in com.acme.webapp.
        List<String> packagePrefixes = packageScans.stream()
                .map(s -> s + ".")
                .collect(Collectors.toList());

        beanSearch.walkBeanDefinitionClasses(pc.getResolveScope(), (beanClass) -> {
            String fqn = beanClass.getQualifiedName();
            // Beans with a blank name, a name ending in MBean, or a class already in the list are
            // skipped, and the callback still returns true so the walk goes on.
            if (StringUtils.isNotBlank(fqn)
                    && !fqn.endsWith("MBean") // skip MBeans
                    && !containsInjectableObject(objects, fqn)) {
                // Beans inside a scanned package are left out of the list.
                for (String packagePrefix : packagePrefixes) {
                    if (fqn.startsWith(packagePrefix)) {
                        return true;
                    }
                }

                String shortName = NamingUtil.getShortClassName(fqn);
                String name = NamingUtil.decapitalFirst(shortName);
                objects.add(new InjectableObject(name, fqn, shortName, PROJECT_BEANS));
            }
            return true;
        });

        StreamEx.of(HardcodedProjectBeans.get())
                .map(name -> injectableInterface(name, PROJECT_BEANS))
                .forEach(objects::add);
    }

    /**
     * A linear scan comparing class names, so each bean check costs time in proportion to the list
     * size.
     */
    private boolean containsInjectableObject(List<InjectableObject> objects, String fqn) {
        for (InjectableObject injectableObject : objects) {
            if (StringUtils.equals(injectableObject.getClassName(), fqn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First collects window-level actions from the root's actions element, whose path and variable
     * name are both the bare id and whose class is the generic Action. Then it collects
     * component-level actions from the layout through GatherActionsProcessor.
     */
    public List<InjectableObject> gatherActions(XmlFile file) {
        XmlDocument document = file.getDocument();
        if (document == null) {
            return Collections.emptyList();
        }

        // The root tag from the inheritance processor is preferred, falling back to the document's
        // own root when that returns null.
        XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(document);
        if (rootTag == null) {
            rootTag = document.getRootTag();
        }
        if (rootTag == null)
            return Collections.emptyList();

        List<InjectableObject> actions = new ArrayList<>();

        XmlTag actionsTag = rootTag.findFirstSubTag("actions");
        if (actionsTag != null) {
            // Only direct children named action with a non-empty id are taken; other children are
            // ignored.
            for (XmlTag tag : actionsTag.getSubTags()) {
                if ("action".equals(tag.getName())) {
                    String id = tag.getAttributeValue("id");
                    if (!StringUtils.isEmpty(id)) {
                        String className = "com.telsaria.cuba.gui.components.Action";
                        String shortClassName = NamingUtil.getShortClassName(className);
                        actions.add(new InjectableObject(id, className, shortClassName, ACTION));
                    }
                }
            }
        }

        XmlTag layoutTag = rootTag.findFirstSubTag("layout");
        if (layoutTag != null) {
            // The true flag makes the walk recursive, so actions nested at any depth under layout
            // are reached, and they land in the same list as the window-level ones.
            XmlUtil.processXmlElementChildren(layoutTag, new GatherActionsProcessor(this, actions), true);
        }

        sortById(actions);
        return actions;
    }

    /**
     * Lists the direct inheritors of the Config type within the module's scope, including
     * dependencies and libraries but excluding tests. When the class belongs to no module, the
     * whole project is searched.
     */
    private List<InjectableObject> gatherConfigs(PsiClass pc) {
        Module module = ModuleUtilCore.findModuleForPsiElement(pc);
        GlobalSearchScope searchScope;
        if (module != null) {
            searchScope = module.getModuleWithDependenciesAndLibrariesScope(false);
        } else {
            searchScope = GlobalSearchScope.allScope(project);
        }

        // The base type itself is looked up project-wide; if it cannot be found, no configs are
        // offered.
        PsiClass configClass = javaPsiFacade.findClass("com.telsaria.cuba.core.config.Config",
                GlobalSearchScope.allScope(project));
        if (configClass == null)
            return Collections.emptyList();
        List<InjectableObject> configs = new ArrayList<>();
        Collection<PsiClass> inheritors = new ArrayList<>(ClassInheritorsSearch.search(configClass, searchScope, false).findAll());
        for (PsiClass inheritor : inheritors) {
            String fqn = inheritor.getQualifiedName();
            // Inheritors without a qualified name, such as anonymous classes, are skipped.
            if (fqn == null) {
                continue;
            }
            String name = inheritor.getName();
            // For example, GlobalConfig becomes both the id and the variable name globalConfig.
            String id = StringUtil.decapitalize(name);
            configs.add(new InjectableObject(id, fqn, name, CONFIG));
        }
        return configs;
    }

    private List<InjectableObject> gatherInfrastructure(PsiElement element) {
        List<String> infrastructureInterfaces = InfrastructureInterfaces.get(project, element);
        List<InjectableObject> result = new ArrayList<>();
        for (String fqn : infrastructureInterfaces) {
            result.add(injectableInterface(fqn, INFRASTRUCTURE));
        }
        return result;
    }

    private Collection<InjectableObject> gatherScreensApi(PsiClass pc) {
        return StreamEx.of(ScreensApiInterfaces.get(project))
                .map(name -> injectableInterface(name, SCREEN_API))
                .toList();
    }

    /**
     * The short name is the text after the last dot, or the whole string when there is no dot,
     * since lastIndexOf then gives -1. For example, com.example.Metadata yields the field
     * metadata. The slf4j Logger gets the field name log instead of logger.
     */
    private InjectableObject injectableInterface(String fqn, InjectableObject.Type injectableObjectType) {
        String shortName = fqn.substring(fqn.lastIndexOf(".") + 1);
        String fieldName = StringUtil.decapitalize(shortName);
        if ("org.slf4j.Logger".equals(fqn)) {
            fieldName = "log";
        }
        String shortClassName = NamingUtil.getShortClassName(fqn);
        return new InjectableObject(fieldName, fqn, shortClassName, injectableObjectType);
    }

    private List<InjectableObject> gatherDatasources(XmlFile file) {
        List<InjectableObject> sources = windowDescriptorService.gatherDatasources(file, false);
        sortById(sources);
        return sources;
    }

    /**
     * Builds one entry per service class from the registration walk. The processed set drops
     * repeat registrations of the same qualified name, because add returns false for them.
     */
    private List<InjectableObject> gatherMiddlewareServices(PsiElement element) {
        ArrayList<InjectableObject> list = new ArrayList<>();
        Set<String> processed = new HashSet<>();
        serviceSearch.walk(element, (ServiceRegistrationInfo info) -> {
            String fqn = info.serviceClass.getQualifiedName();
            if (!processed.add(fqn)) {
                return true;
            }
            String name = info.serviceClass.getName();
            String fieldName = NamingUtil.decapitalFirst(name);
            list.add(new InjectableObject(fieldName, fqn, name, SERVICE));
            return true;
        });
        return list;
    }

    /**
     * Walks the whole root tree with InjectableObjectComponentsProcessor, then drops entries
     * without a variable name so the sort by that name has a value to compare.
     */
    public List<InjectableObject> gatherComponents(XmlFile file) {
        XmlDocument document = file.getDocument();
        if (document == null) {
            return Collections.emptyList();
        }
        XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(document);
        if (rootTag == null) {
            rootTag = document.getRootTag();
        }
        if (rootTag == null)
            return Collections.emptyList();

        List<InjectableObject> components = new ArrayList<>();
        XmlUtil.processXmlElementChildren(rootTag,
                new InjectableObjectComponentsProcessor(project, components, document), true);

        List<InjectableObject> result = StreamEx.of(components)
                .filter(it -> it.getVariableName() != null)
                .toList();
        sortById(result);
        return result;
    }

    /**
     * Runs the component processor on this single tag and returns its first entry, or null when
     * the tag yields none. Entries without a variable name are not filtered here.
     */
    public InjectableObject getComponent(XmlTag tag) {
        List<InjectableObject> components = new ArrayList<>();
        XmlFile containingFile = (XmlFile) tag.getContainingFile();
        XmlDocument document = containingFile.getDocument();

        new InjectableObjectComponentsProcessor(project, components, document).execute(tag);

        return components.stream().findFirst().orElse(null);
    }

    /**
     * Sorts in place by variable name, not by path, despite the method name.
     */
    private void sortById(List<InjectableObject> sources) {
        sources.sort(Comparator.comparing(InjectableObject::getVariableName));
    }

    /**
     * Tables and trees map known action ids through TABLE_ACTIONS, and picker fields through
     * PICKER_FIELD_ACTIONS. Unknown ids and other components fall back to the generic Action
     * class.
     */
    final String determineActionClass(String parentName, String actionId) {
        if (CubaWindows.TABLE_TAGS.contains(parentName) || "tree".equals(parentName)) {
            String className = CubaWindows.TABLE_ACTIONS.get(actionId);
            if (className != null) {
                return className;
            }
        }
        if ("pickerField".equals(parentName) || "lookupPickerField".equals(parentName)) {
            String className = CubaWindows.PICKER_FIELD_ACTIONS.get(actionId);
            if (className != null) {
                return className;
            }
        }
        return "com.telsaria.cuba.gui.components.Action";
    }

    final String determineActionClassByType(String type) {
        if (StringUtils.isBlank(type))
            return "com.telsaria.cuba.gui.components.Action";

        // A one-element array lets the lambda record the match. The callback returns false after
        // the first class, so only that one is used.
        PsiClass[] actionClass = new PsiClass[1];
        ActionTypeSearch.getInstance(project)
                .findActionClassByType(GlobalSearchScope.allScope(project), type, (PsiClass psiClass) -> {
                    actionClass[0] = psiClass;
                    return false;
                });

        // A blank type and an unmatched type both resolve to the generic Action class.
        if (actionClass[0] == null) {
            return "com.telsaria.cuba.gui.components.Action";
        }

        return actionClass[0].getQualifiedName();
    }
}
