/*
 * Finds application contexts and resolves app properties for them. A context is either a web.xml
 * file or a desktop main class that is named in a template.jnlp and inherits
 * com.telsaria.cuba.desktop.App. A context's properties file chain comes from the
 * appPropertiesConfig context-param of web.xml, or from StudioPsiUtil's evaluation of the desktop
 * class's getDefaultAppPropertiesConfig. A lookup scans that chain from last to first and expands
 * ${...} placeholders recursively. Values starting with "+" are prefixed with values gathered from
 * the app-component.xml descriptors of the context's components and their dependsOn components.
 * The class also tells whether a module or file falls within a context's scope.
 */
package com.telsaria.studio.backend.metadata.context;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class ApplicationContextServiceImpl extends ApplicationContextService {

    private static final Logger log = Logger.getInstance(ApplicationContextServiceImpl.class);

    /**
     * Group 1 is the name inside ${...}; for example, "${db.url}/x" yields "db.url".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * Used with matches(), so it takes whole entries that begin with "file", optionally after a
     * quote, such as file:/etc/app.properties. loadAppPropertyFiles skips these entries.
     */
    private static final Pattern INVALID_PATH_PATTERN = Pattern.compile("\"?file.*");
    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    private final Project project;
    private final CubaModuleManager cubaModuleManager;
    private final ProjectFileIndex projectFileIndex;


    public ApplicationContextServiceImpl(Project project) {
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.project = project;
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.projectFileIndex = ProjectFileIndex.getInstance(project);
    }

    /**
     * Web contexts are reported before desktop ones, and the walk stops as soon as the processor
     * returns false.
     */
    @Override
    public void processContexts(Processor<ApplicationContext> processor) {
        for (XmlFile xmlFile : searchHelper.findFilesByName("web.xml", XmlFile.class, false)) {
            if (!processor.process(new ApplicationContext(xmlFile))) {
                return;
            }
        }

        Set<PsiClass> checkedDesktopAppClasses = new HashSet<>(5);

        for (XmlFile xmlFile : searchHelper.findFilesByName("template.jnlp", XmlFile.class, false)) {
            PsiClass desktopAppClass = extractDesktopAppClass(xmlFile);
            // The short-circuit order matters: a class is added to the set only when it is
            // non-null, and processed only when newly added. A desktop class named in several jnlp
            // files is therefore reported once.
            if (desktopAppClass != null
                    && checkedDesktopAppClasses.add(desktopAppClass)
                    && !processor.process(new ApplicationContext(desktopAppClass))) {
                return;
            }
        }
    }

    @Nullable
    private PsiClass extractDesktopAppClass(XmlFile xmlFile) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return null;
        }

        XmlTag applicationDescTag = rootTag.findFirstSubTag("application-desc");
        if (applicationDescTag == null) {
            return null;
        }

        String mainClassName = applicationDescTag.getAttributeValue("main-class");
        if (mainClassName == null || mainClassName.isEmpty()) {
            return null;
        }

        PsiClass mainClass = javaPsiFacade.findClass(
                mainClassName,
                GlobalSearchScope.projectScope(project)
        );
        if (mainClass == null) {
            return null;
        }
        PsiClass desktopAppClass = javaPsiFacade.findClass(
                "com.telsaria.cuba.desktop.App",
                GlobalSearchScope.allScope(project)
        );
        if (desktopAppClass == null) {
            return null;
        }
        if (mainClass.isInheritor(desktopAppClass, true)) {
            return mainClass;
        }
        return null;
    }

    @Override
    public List<ApplicationContext> getAllContexts() {
        // A collecting processor never returns false, so every context is gathered.
        CommonProcessors.CollectProcessor<ApplicationContext> collectProcessor = new CommonProcessors.CollectProcessor<>();
        processContexts(collectProcessor);
        return new ArrayList<>(collectProcessor.getResults());
    }

    @Override
    public Set<String> getAllAppPropertyFileNames() {
        ApplicationContextService service = ApplicationContextService.getInstance(project);
        return StreamEx.of(service.getAllContexts())
                .flatCollection(this::getAppPropertyFileNames)
                .toSet();
    }

    @Override
    public Set<String> getAppPropertyFileNames(ApplicationContext applicationContext) {
        return StreamEx.of(applicationContext)
                .map(this::getAppPropertiesConfig)
                .flatArray(NamingUtil::splitListOfFiles)
                .filter(it -> it.startsWith("classpath:"))
                .map(it -> it.substring("classpath:".length()))
                .toSet();
    }

    @Override
    @Nullable
    public String getAppPropertyValue(ApplicationContext applicationContext, String appProperty) {
        if (applicationContext.webXml == null) {
            return null;
        }

        String appPropertiesParam = getContextParam(applicationContext.webXml, "appProperties");
        if (appPropertiesParam == null) {
            return null;
        }

        int pos = appPropertiesParam.indexOf(appProperty);
        if (pos < 0) {
            return null;
        }

        String value = appPropertiesParam.substring(pos + appProperty.length()).trim();
        if (value.contains("\n")) {
            value = value.substring(0, value.indexOf('\n')).trim();
        }
        if (value.startsWith("=")) {
            value = value.substring(1).trim();
        }
        return value;
    }

    @Nullable
    private String getContextParam(XmlFile appDescriptor, String contextParam) {
        XmlTagValue tagValue = getContextParamTagValue(appDescriptor, contextParam);
        return tagValue != null ? tagValue.getText() : null;
    }

    @Override
    @Nullable
    public XmlTagValue getContextParamTagValue(XmlFile appDescriptor, String contextParam) {
        XmlTag rootTag = appDescriptor.getRootTag();
        if (rootTag == null) {
            return null;
        }

        XmlTag[] cpTags = rootTag.findSubTags("context-param");
        for (XmlTag cpTag : cpTags) {
            XmlTag[] cpNameTags = cpTag.findSubTags("param-name");
            if (cpNameTags.length != 1) {
                continue;
            }

            if (contextParam != null && contextParam.equals(cpNameTags[0].getValue().getText())) {
                XmlTag[] cpValues = cpTag.findSubTags("param-value");
                if (cpValues.length == 1) {
                    return cpValues[0].getValue();
                }
            }
        }
        return null;
    }

    @Override
    public AppPropertyFileChain loadAppPropertyFiles(ApplicationContext applicationContext) {
        String propertiesConfig;
        if (applicationContext.webXml != null) {
            propertiesConfig = getAppPropertiesConfigFromWebXml(applicationContext);
        } else {
            propertiesConfig = getReturnValueOfMethodFromDesktopApp(applicationContext, "getDefaultAppPropertiesConfig");
        }

        if (propertiesConfig == null) {
            return new AppPropertyFileChain(Collections.emptyList());
        }

        List<PropertiesFile> chain = new ArrayList<>();
        for (String propertyFileName : NamingUtil.splitListOfFiles(propertiesConfig)) {
            if (INVALID_PATH_PATTERN.matcher(propertyFileName).matches()) {
                continue;
            }

            if (propertyFileName.startsWith("classpath:")) {
                propertyFileName = propertyFileName.substring("classpath:".length());
            }

            PropertiesFile propertyFile = searchHelper.findFile(propertyFileName, PropertiesFileImpl.class, true);
            if (propertyFile != null) {
                chain.add(propertyFile);
            }
        }
        return new AppPropertyFileChain(chain);
    }

    @Nullable
    private String getReturnValueOfMethodFromDesktopApp(ApplicationContext applicationContext, String methodName) {
        PsiClass desktopAppClass = applicationContext.desktopAppClass;
        if (desktopAppClass == null || !desktopAppClass.isValid()) {
            return null;
        }

        PsiMethod defaultPropertiesMethod = findMethod(desktopAppClass, methodName);
        if (defaultPropertiesMethod == null) {
            return null;
        }

        // The method is evaluated statically through StudioPsiUtil with a fresh set on each call;
        // no code is run.
        return StudioPsiUtil.getReturnValueOfMethod(defaultPropertiesMethod, new HashSet<>(4));
    }

    @Nullable
    private PsiMethod findMethod(PsiClass aClass, String methodName) {
        // Builds a prototype method with no parameters so that findMethodBySignature, which also
        // searches superclasses, matches any method of that name without parameters.
        PsiMethod method = javaPsiFacade.getElementFactory().createMethod(methodName, PsiType.VOID);
        return aClass.findMethodBySignature(method, true);
    }

    private String getAppPropertiesConfigFromWebXml(ApplicationContext applicationContext) {
        return getContextParam(Objects.requireNonNull(applicationContext.webXml), "appPropertiesConfig");
    }

    @Override
    @Nullable
    public String resolveAppProperty(ApplicationContext applicationContext, String propertyName) {
        return resolveAppProperty(applicationContext, propertyName, true);
    }

    @Override
    @Nullable
    public String resolveAppProperty(ApplicationContext applicationContext, String propertyName, boolean withComponentProperties) {
        // A fresh cache per call, so resolved values are shared only within one lookup and its
        // placeholder recursion.
        Map<String, String> calculatedProperties = new HashMap<>();

        List<PropertiesFile> propertiesFiles = loadAppPropertyFiles(applicationContext).getFiles();

        return resolveAppPropertyRecursively(propertyName, propertiesFiles, applicationContext, calculatedProperties, withComponentProperties);
    }

    @Override
    @NotNull
    public Pair<String, List<PsiFile>> resolveAppPropertyWithDependencies(ApplicationContext applicationContext,
                                                                          String propertyName,
                                                                          boolean searchInComponents) {
        Map<String, String> calculatedProperties = new HashMap<>();

        AppPropertyFileChain chain = loadAppPropertyFiles(applicationContext);

        List<PropertiesFile> propertiesFiles = chain.getFiles();

        String resolvedProperty = resolveAppPropertyRecursively(propertyName, propertiesFiles,
                applicationContext, calculatedProperties, searchInComponents
        );

        // The dependencies are every properties file in the chain plus whichever source defined
        // the chain, either the desktop class file or web.xml.
        List<PsiFile> dependencies = new ArrayList<>(StreamEx.of(chain.getFiles())
                .map(PropertiesFile::getContainingFile)
                .toList());
        if (applicationContext.desktopAppClass != null) {
            dependencies.add(applicationContext.desktopAppClass.getContainingFile());
        }
        if (applicationContext.webXml != null) {
            dependencies.add(applicationContext.webXml);
        }
        return new Pair<>(resolvedProperty, dependencies);
    }

    @Nullable
    private String resolveAppPropertyRecursively(String propertyName, List<PropertiesFile> propertiesFiles,
                                                 ApplicationContext applicationContext,
                                                 Map<String, String> appProperties,
                                                 boolean withComponentProperties) {
        String value = getProcessedPropertyValue(applicationContext, propertiesFiles, propertyName, withComponentProperties);

        log.debug("#resolveAppPropertyRecursively; property name: '" + propertyName + "'; " +
                "processed property value: '" + value + "'; " +
                "in files: " + StreamEx.of(propertiesFiles)
                .map(it -> it.getVirtualFile().getPath())
                .joining(", "));

        if (value == null) {
            return null;
        }

        // placeholder entry stops endless recursion on cyclic references
        appProperties.put(propertyName, "");

        boolean found;
        do {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
            found = matcher.find();
            if (found) {
                String param = matcher.group(1);
                String paramValue = appProperties.get(param);
                if (paramValue == null) {
                    paramValue = resolveAppPropertyRecursively(param, propertiesFiles, applicationContext, appProperties, withComponentProperties);
                }
                if (paramValue == null) {
                    paramValue = "";
                }

                int start = matcher.start();
                int end = matcher.end();

                value = value.substring(0, start) + paramValue + value.substring(end);
            }
        } while (found);

        // Replaces the empty placeholder entry with the final value, so later references to this
        // name in the same lookup reuse it.
        appProperties.put(propertyName, value);

        return value;
    }

    @Nullable
    private String getProcessedPropertyValue(ApplicationContext applicationContext,
                                             List<PropertiesFile> chain,
                                             String propertyName,
                                             boolean withComponentProperties) {
        // later files in the chain override earlier ones
        for (int i = chain.size() - 1; i >= 0; i--) {
            PropertiesFile propertiesFile = chain.get(i);
            IProperty property = propertiesFile.findPropertyByKey(propertyName);
            if (property != null) {
                String value = property.getUnescapedValue();
                // A value starting with "+" is additive. It is converted by
                // NamingUtil.fromAdditiveProperty and appended after the components' value with
                // one space between. For example, components giving "a.xml" and a converted value
                // "b.xml" give "a.xml b.xml".
                if (StringUtils.startsWith(value, "+")) {
                    String currentValue = null;
                    if (withComponentProperties) {
                        currentValue = getAllComponentsPropertyValue(applicationContext, propertyName);
                    }

                    value = NamingUtil.fromAdditiveProperty(value);
                    return StringUtils.isBlank(currentValue) ? value : (currentValue + " " + value);
                } else {
                    return value;
                }
            }
        }
        // When no file in the chain defines the name, the components alone supply the value.
        if (withComponentProperties) {
            return getAllComponentsPropertyValue(applicationContext, propertyName);
        }
        return null;
    }

    @Nullable
    private String getAllComponentsPropertyValue(ApplicationContext applicationContext, String propertyName) {
        String appComponents;

        if (applicationContext.webXml != null) {
            appComponents = getAppComponentIdsFromWebXml(applicationContext);
        } else {
            appComponents = getReturnValueOfMethodFromDesktopApp(applicationContext, "getDefaultAppComponents");
        }

        if (StringUtils.isBlank(appComponents)) {
            return null;
        }
        String[] componentIds = NamingUtil.splitListOfFiles(appComponents);


        Set<String> resolvedComponents = resolveComponentAppProperty(componentIds, new HashSet<>(), propertyName, getBlockName(applicationContext));

        return resolvedComponents.isEmpty() ? null : Joiner.on(' ').skipNulls().join(resolvedComponents);
    }

    @Nullable
    private String getBlockName(ApplicationContext applicationContext) {
        Module module = ModuleUtilCore.findModuleForPsiElement(applicationContext.getMainFile());
        if (module == null) {
            return null;
        }

        String name = module.getName();

        if (name.endsWith("global"))
            return "*";
        if (name.endsWith("core"))
            return "core";
        if (name.endsWith("gui"))
            return "gui";
        if (name.endsWith("web"))
            return "web";
        if (name.endsWith("portal"))
            return "portal";
        if (name.endsWith("desktop"))
            return "desktop";
        return null;
    }

    /**
     * Depth first: a component's dependsOn components are resolved before its own module tags, so
     * values from base components come first. The shared loaded set keeps a component's values
     * from being added twice. For example, if B depends on A, A gives a.xml and B gives b.xml, the
     * result is [a.xml, b.xml].
     */
    private Set<String> resolveComponentAppProperty(String[] componentIds, Set<String> loaded, String propertyName, String blockName) {
        Set<String> result = new LinkedHashSet<>();
        for (String componentId : componentIds) {
            XmlFile descriptor = getDescriptorDoc(componentId);
            if (descriptor == null) {
                continue;
            }

            XmlTag rootTag = descriptor.getRootTag();
            if (rootTag == null) {
                continue;
            }

            String dependsOn = rootTag.getAttributeValue("dependsOn");
            if (StringUtils.isNotBlank(dependsOn)) {
                List<String> dependencies = splitCommaSeparatedValue(dependsOn);
                if (!dependencies.isEmpty()) {
                    Set<String> res = resolveComponentAppProperty(ArrayUtilRt.toStringArray(dependencies), loaded, propertyName, blockName);
                    result.addAll(res);
                }
            }

            // This check comes after the dependsOn recursion, so an already loaded component still
            // has its dependencies walked, but they add nothing new.
            if (loaded.contains(componentId)) {
                continue;
            }

            XmlTag[] moduleTags = rootTag.findSubTags("module");
            for (XmlTag moduleTag : moduleTags) {
                List<String> blocks = splitCommaSeparatedValue(moduleTag.getAttributeValue("blocks"));

                if (blocks.contains("*") || blocks.contains(blockName)) {
                    String componentPropertyValue = getPropertyValue(moduleTag, propertyName);
                    if (!StringUtils.isBlank(componentPropertyValue)) {
                        // Each matching value is converted with fromAdditiveProperty and then
                        // split into separate entries, which the LinkedHashSet de-duplicates in
                        // order.
                        String[] componentProperties = NamingUtil.splitListOfFiles(NamingUtil.fromAdditiveProperty(componentPropertyValue));
                        result.addAll(Arrays.asList(componentProperties));
                    }
                }
            }
            loaded.add(componentId);
        }

        return result;
    }

    @Nullable
    private String getPropertyValue(XmlTag rootTag, String name) {
        XmlTag[] propertyTags = rootTag.findSubTags("property");
        for (XmlTag propertyTag : propertyTags) {
            if (name.equals(propertyTag.getAttributeValue("name"))) {
                return propertyTag.getAttributeValue("value");
            }
        }
        return null;
    }

    @Nullable
    private XmlFile getDescriptorDoc(String name) {
        // A dotted component id becomes a path, so "com.example.base" maps to
        // "com/example/base/app-component.xml".
        String path = name.replace('.', '/') + "/app-component.xml";
        return searchHelper.findFile(path, XmlFile.class, true);
    }

    private String getAppComponentIdsFromWebXml(ApplicationContext applicationContext) {
        return getContextParam(Objects.requireNonNull(applicationContext.webXml), "appComponents");
    }

    private List<String> splitCommaSeparatedValue(@Nullable String s) {
        if (StringUtils.isBlank(s)) {
            return Collections.emptyList();
        }
        // Blank parts are dropped and the rest are trimmed, so " a, ,b " gives [a, b].
        return Splitter.on(',').omitEmptyStrings().trimResults().splitToList(s);
    }

    private String getAppPropertiesConfig(ApplicationContext applicationContext) {
        if (applicationContext.webXml != null) {
            return getAppPropertiesConfigFromWebXml(applicationContext);
        } else {
            return getReturnValueOfMethodFromDesktopApp(applicationContext, "getDefaultAppPropertiesConfig");
        }
    }

    @Override
    public boolean isContextInScope(Module module, ApplicationContext applicationContext) {
        Module contextModule = projectFileIndex.getModuleForFile(applicationContext.getMainFile().getVirtualFile());

        if (contextModule != null) {
            if (module.equals(contextModule)) {
                return true;
            }

            if (cubaModuleManager.getCorrespondingRootModule(module).equals(contextModule)) {
                return true;
            }

            return cubaModuleManager.getCorrespondingRootModule(contextModule).equals(module);
        }
        return false;
    }

    @Override
    public boolean isContextInScope(VirtualFile file, ApplicationContext context) {
        Module contextModule = projectFileIndex.getModuleForFile(context.getMainFile().getVirtualFile());
        if (contextModule != null) {
            return contextModule.getModuleWithDependenciesScope().accept(file);
        }
        return false;
    }

}
