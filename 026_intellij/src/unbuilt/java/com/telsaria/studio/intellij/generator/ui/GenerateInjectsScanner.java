/*
 * Collects what a class can have injected, as InjectableObject entries holding a variable name, a
 * qualified class name, a short class name and a kind. getInitInfo picks the set by the kind of
 * class. Spring beans get middleware services, infrastructure interfaces, project beans and config
 * interfaces. Screen controllers also get screen API interfaces and items read from their XML
 * window descriptor, while classes annotated with CompositeDescriptor get everything except
 * descriptor items. Descriptor readers start from the root tag given by XmlInheritanceProcessor
 * and fall back to the document's own root, and the project collaborators are fetched once in the
 * constructor and kept in final fields.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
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
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Query;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.ACTION;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.CONFIG;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.FACET;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.INFRASTRUCTURE;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.PROJECT_BEANS;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.SCREEN_API;
import static com.telsaria.studio.intellij.generator.ui.InjectableObject.Type.SERVICE;

public class GenerateInjectsScanner {
    protected final Project project;
    private final MiddlewareServiceSearch serviceSearch;
    protected final PlatformVersion platformVersion;
    protected final WindowDescriptorService windowDescriptorService;
    protected final EntitySearch entitySearch;
    protected final PsiNameHelper nameHelper;
    private final XmlInheritanceProcessor xmlInheritanceProcessor;
    protected final JavaPsiFacade javaPsiFacade;
    protected final BeanSearch beanSearch;
    private final ComponentTypeResolver componentTypeResolver;

    /**
     * Looks the scanner up through the platform ServiceManager for the given project instead of
     * constructing a new one.
     */
    public static GenerateInjectsScanner getInstance(Project project) {
        return ServiceManager.getService(project, GenerateInjectsScanner.class);
    }

    /**
     * Each collaborator is resolved once from the given project, and every field is final, so a
     * scanner stays bound to the project it was built for.
     */
    public GenerateInjectsScanner(Project project) {
        this.project = project;
        serviceSearch = MiddlewareServiceSearch.getInstance(project);
        platformVersion = PlatformVersion.getInstance(project);
        windowDescriptorService = WindowDescriptorService.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
        nameHelper = PsiNameHelper.getInstance(project);
        xmlInheritanceProcessor = XmlInheritanceProcessor.getInstance(project);
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        beanSearch = BeanSearch.getInstance(project);
        componentTypeResolver =  ComponentTypeResolver.getInstance(project);
    }

    /**
     * Branch order matters: a class that is both a Spring bean and a screen controller takes the
     * bean path and gets no descriptor items. Entries are appended kind by kind, and only project
     * beans check for names already present. A class matching no branch gets an InjectInfo built
     * from a message instead of a list.
     */
    public InjectInfo getInitInfo(PsiClass pc) {
        if (SpringUtils.isAnnotatedAsBean(pc)) {
            return getInitInfoForBeans(pc);
        } else if (CubaWindows.isScreenController(pc)) {
            // A null descriptor only drops the descriptor-based kinds; the interface, bean,
            // service and config entries below are still added.
            XmlFile file = windowDescriptorService.findDescriptor(pc);
            List<InjectableObject> objects = new ArrayList<>();
            if (file != null) {
                // Legacy controllers get datasources, other controllers get data containers and
                // loaders, never both.
                if (CubaWindows.isLegacyScreenController(pc)) {
                    objects.addAll(gatherDatasources(file));
                } else {
                    objects.addAll(gatherDataContainers(file));
                    objects.addAll(gatherDataLoaders(file));
                }
                objects.addAll(gatherComponents(file));
                objects.addAll(gatherActions(file));
                objects.addAll(gatherFacets(file));
            }
            objects.addAll(gatherScreensApi());
            objects.addAll(gatherInfrastructure(pc));
            // Runs after the screen API and infrastructure entries so its duplicate check can see
            // them; services and configs are added later and are not checked against beans.
            collectProjectBeans(pc, objects);
            objects.addAll(gatherMiddlewareServices(pc));
            objects.addAll(gatherConfigs(pc));
            return new InjectInfo(objects);
        } else if (pc.hasAnnotation("com.telsaria.cuba.web.gui.components.CompositeDescriptor")) {
            List<InjectableObject> objects = new ArrayList<>();
            objects.addAll(gatherScreensApi());
            objects.addAll(gatherInfrastructure(pc));
            collectProjectBeans(pc, objects);
            objects.addAll(gatherMiddlewareServices(pc));
            objects.addAll(gatherConfigs(pc));
            return new InjectInfo(objects);
        }
        return new InjectInfo("Current class is not a CUBA controller");
    }

    @Nullable
    public InjectableObject findInjectableObjectByPath(XmlFile file, String path) {
        if (CubaWindows.isWindowDescriptor(file)) {
            return StreamEx.<Function<XmlFile, Collection<InjectableObject>>>of(
                    this::gatherDatasources,
                    this::gatherDataContainers,
                    this::gatherDataLoaders,
                    this::gatherComponents,
                    this::gatherActions,
                    this::gatherFacets
            ).flatCollection(f -> f.apply(file))
                    .filter(o -> Objects.equals(o.getPath(), path))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    public Collection<InjectableObject> gatherDataLoaders(XmlFile file) {
        // The list returned by the service is sorted in place, not copied.
        List<InjectableObject> dataLoaders = windowDescriptorService.gatherDataLoaders(file);
        sortById(dataLoaders);
        return dataLoaders;
    }

    public List<InjectableObject> gatherDataContainers(XmlFile file) {
        List<InjectableObject> containers = windowDescriptorService.gatherDataContainers(file, false);
        sortById(containers);
        return containers;
    }

    /**
     * Beans get no screen API interfaces and no descriptor items; services come first in the list.
     */
    private InjectInfo getInitInfoForBeans(PsiClass pc) {
        List<InjectableObject> objects = new ArrayList<>();
        objects.addAll(gatherMiddlewareServices(pc));
        objects.addAll(gatherInfrastructure(pc));
        collectProjectBeans(pc, objects);
        objects.addAll(gatherConfigs(pc));
        return new InjectInfo(objects);
    }

    /**
     * Adds an entry for each Spring bean definition class in the resolve scope of pc, then appends
     * every hardcoded bean. For screen controllers only, it first collects the packages scanned by
     * the contexts named in the cuba.dispatcherSpringContextConfig and
     * cuba.restSpringContextConfig properties of the WEB and GUI modules.
     */
    private void collectProjectBeans(PsiClass pc, List<InjectableObject> objects) {
        List<String> packagesToScan = new ArrayList<>();
        if (CubaWindows.isScreenController(pc)) {
            SpringXmlParser springXmlParser = SpringXmlParser.getInstance(project);
            SearchHelper searchHelper = SearchHelper.getInstance(project);
            AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
            List<String> dispatcherSpringContextConfig = appPropertiesFacade.getProperties(new CubaModule[]{CubaModule.WEB, CubaModule.GUI}, "cuba.dispatcherSpringContextConfig", "cuba.restSpringContextConfig");
            for (String contextConfig: dispatcherSpringContextConfig) {
                XmlFile xmlFile = searchHelper.findFile(contextConfig, XmlFile.class, true);
                springXmlParser.collectPackageScans(xmlFile, packagesToScan);
            }
        }
        // The added dot makes the prefix test match whole package segments: with com.example.web
        // scanned, com.example.web.Foo is skipped but com.example.webapp.Bar is kept.
        List<String> packagesToScanNormalized = packagesToScan.stream().map(it -> it + ".").collect(Collectors.toList());
        // The callback returns true in every case, so the walk never stops early.
        beanSearch.walkBeanDefinitionClasses(pc.getResolveScope(),
                it -> {
                    PsiClass type = (PsiClass) it;
                    String qualifiedName = type.getQualifiedName();
                    // Blank names, classes whose name ends in MBean and names already listed are
                    // skipped; the last check also stops a class reported twice by the walk from
                    // being added twice.
                    if (StringUtils.isNotBlank(qualifiedName) && !qualifiedName.endsWith("MBean") && !containsInjectableObject(objects, qualifiedName)) {
                        // beans from packages scanned by the dispatcher and REST contexts are skipped
                        for (String pattern : packagesToScanNormalized) {
                            if (qualifiedName.startsWith(pattern)) {
                                return true;
                            }
                        }
                        String classNameShort = NamingUtil.getShortClassName(qualifiedName);
                        String className = NamingUtil.decapitalFirst(classNameShort);
                        objects.add(new InjectableObject(className, qualifiedName, classNameShort, PROJECT_BEANS));
                    }
                    return true;
                });
        // Hardcoded beans bypass the duplicate check, so one can appear next to the same class
        // found by the walk.
        StreamEx.of(HardcodedProjectBeans.get())
                .map(it -> injectableInterface(it, PROJECT_BEANS))
                .forEach(objects::add);
    }

    /**
     * Linear scan that matches each entry's class name exactly against the qualified name; it runs
     * once per walked bean, so its cost grows with both list sizes.
     */
    private boolean containsInjectableObject(List<InjectableObject> objects, String qualifiedName) {
        for (InjectableObject object : objects) {
            if (StringUtils.equals(object.getClassName(), qualifiedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Facets without an id, or whose type the resolver cannot determine, are skipped. The
     * canonical text of the type becomes the class name and its presentable text the short name.
     * Unlike actions and components, facets are not sorted and keep document order.
     */
    public List<InjectableObject> gatherFacets(XmlFile file) {
        XmlTag root = getInheritedRootTag(file);
        if (root == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> objects = new ArrayList<>();
        XmlTag actionsTag = root.findFirstSubTag("facets");
        if (actionsTag == null) {
            return Collections.emptyList();
        }
        for (XmlTag facetTag : actionsTag.getSubTags()) {
            String id = facetTag.getAttributeValue("id");
            if (StringUtil.isEmpty(id)) {
                continue;
            }

            // getDocument is non-null here, because getInheritedRootTag returned a tag.
            PsiType componentType = componentTypeResolver.getComponentType(facetTag, file.getDocument());
            if (componentType == null) {
                continue;
            }

            objects.add(new InjectableObject(id, componentType.getCanonicalText(), componentType.getPresentableText(), FACET));
        }
        return objects;
    }

    /**
     * Actions come from two places: action children of the actions element, each typed as the
     * generic Action interface, and actions found inside the layout by GatherActionsProcessor.
     * Children of actions with another tag name or an empty id are ignored, and both sets are
     * sorted together.
     */
    public List<InjectableObject> gatherActions(XmlFile file) {
        XmlTag root = getInheritedRootTag(file);
        if (root == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> objects = new ArrayList<>();
        XmlTag actionsTag = root.findFirstSubTag("actions");
        if (actionsTag != null) {
            for (XmlTag actionTag : actionsTag.getSubTags()) {
                if (!"action".equals(actionTag.getName()))
                    continue;
                String actionId = actionTag.getAttributeValue("id");
                if (StringUtils.isNotEmpty(actionId)) {
                    String simpleName = NamingUtil.getShortClassName("com.telsaria.cuba.gui.components.Action");
                    objects.add(new InjectableObject(actionId, "com.telsaria.cuba.gui.components.Action", simpleName, ACTION));
                }
            }
        }
        XmlTag layoutTag = root.findFirstSubTag("layout");
        if (layoutTag != null) {
            XmlUtil.processXmlElementChildren(layoutTag, new GatherActionsProcessor(objects, file.getDocument()), true);
        }
        sortById(objects);
        return objects;
    }

    /**
     * Finds the direct inheritors of the platform Config type within the class's module, its
     * dependencies and libraries, excluding tests, or the whole project when the class has no
     * module. The base type is looked up in the whole project, and the result is empty if it is
     * absent.
     */
    private List<InjectableObject> gatherConfigs(PsiClass pc) {
        Module module = ModuleUtilCore.findModuleForPsiElement(pc);
        GlobalSearchScope scope = module == null ? GlobalSearchScope.allScope(project) : module.getModuleWithDependenciesAndLibrariesScope(false);

        PsiClass abstractServiceClass = javaPsiFacade.findClass("com.telsaria.cuba.core.config.Config", GlobalSearchScope.allScope(project));
        if (abstractServiceClass == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> configs = new ArrayList<>();

        // The false argument limits the search to direct inheritors, so an interface extending
        // another config interface is not listed.
        Query<PsiClass> configInterfaces = ClassInheritorsSearch.search(abstractServiceClass, scope, false);
        for (PsiClass iface : new ArrayList<>(configInterfaces.findAll())) {
            final String qualifiedName = iface.getQualifiedName();
            // Classes without a qualified name or simple name, such as anonymous or local ones,
            // are skipped.
            if (qualifiedName != null) {
                final String name = iface.getName();
                if (StringUtil.isEmpty(name)) {
                    continue;
                }
                // IntelliJ's decapitalize lowers the first letter: ServerConfig gives
                // serverConfig.
                String decapitalize = StringUtil.decapitalize(name);
                InjectableObject injectableObject = new InjectableObject(decapitalize, qualifiedName, name, CONFIG);
                configs.add(injectableObject);
            }
        }

        return configs;
    }

    /**
     * Keeps the order returned by InfrastructureInterfaces.get, one INFRASTRUCTURE entry per
     * interface name.
     */
    private List<InjectableObject> gatherInfrastructure(PsiElement psiElement) {
        List<String> interfaces = InfrastructureInterfaces.get(project, psiElement);
        List<InjectableObject> objects = new ArrayList<>();
        for (String iface : interfaces) {
            objects.add(injectableInterface(iface, INFRASTRUCTURE));
        }
        return objects;
    }

    private Collection<InjectableObject> gatherScreensApi() {
        return StreamEx.of(ScreensApiInterfaces.get(project))
                .map(it -> injectableInterface(it, SCREEN_API))
                .toList();
    }

    /**
     * The variable name is the text after the last dot, run through IntelliJ's decapitalize:
     * com.example.Metadata gives metadata, while a name starting with two capitals, such as
     * URLBuilder, stays unchanged. A name without a dot is used whole, because lastIndexOf returns
     * -1.
     */
    private InjectableObject injectableInterface(String iface, InjectableObject.Type type) {
        String className = iface.substring(iface.lastIndexOf(".") + 1);
        String varName = StringUtil.decapitalize(className);
        // The SLF4J Logger always gets the variable name log instead of logger.
        if ("org.slf4j.Logger".equals(iface)) {
            varName = "log";
        }
        String classNameShort = NamingUtil.getShortClassName(iface);
        return new InjectableObject(varName, iface, classNameShort, type);
    }

    private List<InjectableObject> gatherDatasources(XmlFile file) {
        List<InjectableObject> datasources = windowDescriptorService.gatherDatasources(file, false);
        sortById(datasources);
        return datasources;
    }

    /**
     * Walks the services reachable from the element and adds each qualified name once; the visited
     * set ignores repeat reports of the same service.
     */
    private List<InjectableObject> gatherMiddlewareServices(PsiElement psiClass) {
        ArrayList<InjectableObject> objects = new ArrayList<>();
        HashSet<String> visited = new HashSet<>();
        serviceSearch.walk(psiClass, sri -> {
            String qualifiedName = sri.serviceClass.getQualifiedName();
            // Set.add returns false for a name already seen, which is how repeats are skipped
            // before any entry is built.
            if (!visited.add(qualifiedName))
                return true;
            String name = sri.serviceClass.getName();
            if (StringUtil.isEmpty(name)) {
                return true;
            }
            String decapitalize = NamingUtil.decapitalFirst(name);
            objects.add(new InjectableObject(decapitalize, qualifiedName, name, SERVICE));
            return true;
        });
        return objects;
    }

    @Nullable
    private XmlTag getInheritedRootTag(XmlFile xmlFile) {
        XmlDocument document = xmlFile.getDocument();
        if (document == null) {
            return null;
        }

        XmlTag rootTag = xmlInheritanceProcessor.getInheritedRootTag(document);

        return rootTag != null ? rootTag : document.getRootTag();
    }

    /**
     * Processes every element under layout, with the deep flag set so nested containers are
     * included. Entries without a variable name are dropped before sorting, since the sort
     * compares variable names.
     */
    public List<InjectableObject> gatherComponents(XmlFile file) {
        XmlTag root = getInheritedRootTag(file);
        if (root == null) {
            return Collections.emptyList();
        }
        XmlTag layout = root.findFirstSubTag("layout");
        if (layout == null) {
            return Collections.emptyList();
        }

        List<InjectableObject> result = new ArrayList<>();

        XmlUtil.processXmlElementChildren(layout,
                new InjectableObjectComponentsProcessor(project, result, file.getDocument()), true);

        List<InjectableObject> objects = StreamEx.of(result)
                .filter(o -> o.getVariableName() != null).toList();
        sortById(objects);
        return objects;
    }

    /**
     * Runs the components processor on this one tag and returns the first entry it produced, or
     * null if none. Unlike gatherComponents, it does not drop entries without a variable name. The
     * cast expects the tag to belong to an XML file.
     */
    public InjectableObject getComponent(XmlTag xmlTag) {
        List<InjectableObject> result = new ArrayList<>();

        XmlFile containingFile = (XmlFile) xmlTag.getContainingFile();
        XmlDocument document = containingFile.getDocument();

        new InjectableObjectComponentsProcessor(project, result, document).execute(xmlTag);
        return result.stream().findFirst().orElse(null);
    }

    /**
     * Sorts in place by variable name using natural String order, which is case-sensitive, so
     * uppercase names sort before lowercase ones. A null variable name makes the comparator throw
     * a NullPointerException.
     */
    private void sortById(List<InjectableObject> actions) {
        actions.sort(Comparator.comparing(InjectableObject::getVariableName));
    }

}
