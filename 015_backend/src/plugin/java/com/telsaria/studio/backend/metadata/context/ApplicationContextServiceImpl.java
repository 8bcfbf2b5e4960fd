/*
 * Discovers the project's application contexts and resolves application property values for them.
 * Contexts come from every web.xml file and from each distinct main class named in a template.jnlp
 * that extends the desktop App base class. For a context, the properties configuration comes from
 * a web.xml context parameter or from the return value of a no-argument method on the desktop
 * class. That configuration is turned into an ordered chain of properties files. A property is
 * looked up from the last file back, merged with values from app-component.xml descriptors for
 * additive or missing entries, and then has its ${...} placeholders expanded recursively.
 */
package com.telsaria.studio.backend.metadata.context;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.common.Pair;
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

public class ApplicationContextServiceImpl extends ApplicationContextService {

    private static final Logger log = Logger.getInstance(ApplicationContextServiceImpl.class);

    /**
     * Group 1 captures the placeholder key, so "${db.url}" yields "db.url"; a key cannot contain
     * "}".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Used with matches(), so the whole entry must fit: an optional leading quote, then "file" and
     * anything after it, as in "file:/etc/app.properties", which loadAppPropertyFiles skips.
     */
    private static final Pattern INVALID_PATH_PATTERN = Pattern.compile("\"?file.*");

    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    private final Project project;
    private final CubaModuleManager cubaModuleManager;
    private final ProjectFileIndex projectFileIndex;

    /**
     * Looks up each project-level service once here so later calls reuse them.
     */
    public ApplicationContextServiceImpl(Project project) {
        this.searchHelper = SearchHelper.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.project = project;
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.projectFileIndex = ProjectFileIndex.getInstance(project);
    }

    @Override
    public void processContexts(Processor<ApplicationContext> processor) {
        // All web.xml contexts are offered first; a false answer from the processor stops the
        // whole walk, including the jnlp pass below.
        for (XmlFile webXml : searchHelper.findFilesByName("web.xml", XmlFile.class, false)) {
            if (!processor.process(new ApplicationContext(webXml))) {
                return;
            }
        }

        // Several jnlp templates can name the same main class, so the set makes each desktop class
        // produce a single context.
        Set<PsiClass> processedDesktopAppClasses = new HashSet<>(5);

        for (XmlFile jnlpTemplateXml : searchHelper.findFilesByName("template.jnlp", XmlFile.class, false)) {
            PsiClass desktopAppClass = extractDesktopAppClass(jnlpTemplateXml);
            if (desktopAppClass != null) {
                if (!processedDesktopAppClasses.add(desktopAppClass)) {
                    continue;
                }
                if (!processor.process(new ApplicationContext(desktopAppClass))) {
                    return;
                }
            }
        }
    }

    @Nullable
    private PsiClass extractDesktopAppClass(XmlFile jnlpTemplateXml) {
        XmlTag rootTag = jnlpTemplateXml.getRootTag();
        if (rootTag == null) {
            return null;
        }

        XmlTag appDescTag = rootTag.findFirstSubTag("application-desc");
        if (appDescTag == null) {
            return null;
        }

        String mainClassName = appDescTag.getAttributeValue("main-class");
        if (mainClassName == null || mainClassName.isEmpty()) {
            return null;
        }

        PsiClass psiClass = javaPsiFacade.findClass(mainClassName, GlobalSearchScope.projectScope(project));
        if (psiClass == null) {
            return null;
        }

        PsiClass desktopAppClass = javaPsiFacade.findClass("com.telsaria.cuba.desktop.App", GlobalSearchScope.allScope(project));
        if (desktopAppClass == null) {
            return null;
        }

        if (psiClass.isInheritor(desktopAppClass, true)) {
            return psiClass;
        }

        return null;
    }

    @Override
    public List<ApplicationContext> getAllContexts() {
        List<ApplicationContext> collected = new ArrayList<>();
        // The collecting processor lets processContexts run through every web.xml and jnlp
        // context.
        processContexts(new CommonProcessors.CollectProcessor<>(collected));
        return collected;
    }

    @Override
    public Set<String> getAllAppPropertyFileNames() {
        return StreamEx.of(ApplicationContextService.getInstance(project).getAllContexts())
                .flatCollection(this::getAppPropertyFileNames)
                .toSet();
    }

    @Override
    public Set<String> getAppPropertyFileNames(ApplicationContext context) {
        // Only "classpath:" entries are kept, with the prefix removed, so
        // "classpath:app.properties" becomes "app.properties"; entries with any other form are
        // dropped.
        return StreamEx.of(context)
                .map(this::getAppPropertiesConfig)
                .flatArray(NamingUtil::splitListOfFiles)
                .filter(s -> s.startsWith("classpath:"))
                .map(s -> s.substring("classpath:".length()))
                .toSet();
    }

    @Override
    @Nullable
    public String getAppPropertyValue(ApplicationContext context, String propertyName) {
        if (context.webXml == null) {
            return null;
        }
        String appPropertiesText = getContextParam(context.webXml, "appProperties");
        if (appPropertiesText == null) {
            return null;
        }
        int startIndex = appPropertiesText.indexOf(propertyName);
        if (startIndex < 0) {
            return null;
        }

        String propertyValueText = appPropertiesText.substring(startIndex + propertyName.length()).trim();

        if (propertyValueText.contains("\n")) {
            propertyValueText = propertyValueText.substring(0, propertyValueText.indexOf('\n')).trim();
        }

        if (propertyValueText.startsWith("=")) {
            propertyValueText = propertyValueText.substring(1).trim();
        }

        return propertyValueText;
    }

    @Nullable
    private String getContextParam(XmlFile webXml, String paramName) {
        XmlTagValue contextParamTagValue = getContextParamTagValue(webXml, paramName);
        return contextParamTagValue != null ? contextParamTagValue.getText() : null;
    }

    @Override
    @Nullable
    public XmlTagValue getContextParamTagValue(XmlFile webXml, String paramName) {
        XmlTag rootTag = webXml.getRootTag();
        if (rootTag == null) {
            return null;
        }

        for (XmlTag contextParamTag : rootTag.findSubTags("context-param")) {
            XmlTag[] paramNameTags = contextParamTag.findSubTags("param-name");
            if (paramNameTags.length != 1) {
                continue;
            }
            if (paramName != null && paramName.equals(paramNameTags[0].getValue().getText())) {
                XmlTag[] paramValueTag = contextParamTag.findSubTags("param-value");
                if (paramValueTag.length != 1) {
                    continue;
                }
                return paramValueTag[0].getValue();
            }
        }
        return null;
    }

    @Override
    public AppPropertyFileChain loadAppPropertyFiles(ApplicationContext context, boolean includeLibraries) {
        String appPropertiesText;
        if (context.webXml != null) {
            appPropertiesText = getAppPropertiesConfigFromWebXml(context);
        } else {
            appPropertiesText = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppPropertiesConfig");
        }

        if (appPropertiesText == null) {
            return new AppPropertyFileChain(Collections.emptyList());
        }

        List<PropertiesFile> files = new ArrayList<>();
        for (String file : NamingUtil.splitListOfFiles(appPropertiesText)) {
            if (INVALID_PATH_PATTERN.matcher(file).matches()) {
                continue;
            }

            if (file.startsWith("classpath:")) {
                file = file.substring("classpath:".length());
            }

            PropertiesFile propertiesFile = (PropertiesFile) searchHelper.findFile(file, PropertiesFileImpl.class, includeLibraries);
            if (propertiesFile != null) {
                files.add(propertiesFile);
            }
        }

        return new AppPropertyFileChain(files);
    }

    @Nullable
    private String getReturnValueOfMethodFromDesktopApp(ApplicationContext context, String methodName) {
        PsiClass desktopAppClass = context.desktopAppClass;
        // A desktop class can be invalidated after edits, so it is checked before its methods are
        // searched.
        if (desktopAppClass == null || !desktopAppClass.isValid()) {
            return null;
        }
        PsiMethod psiMethod = findMethod(desktopAppClass, methodName);
        if (psiMethod == null) {
            return null;
        }
        // A fresh set is passed on each call.
        return StudioPsiUtil.getReturnValueOfMethod(psiMethod, new HashSet<>(4));
    }

    @Nullable
    private PsiMethod findMethod(PsiClass desktopAppClass, String methodName) {
        // Builds a throwaway void, no-argument method only as a signature template; the lookup
        // also searches superclasses, so an inherited getDefaultAppPropertiesConfig is found too.
        PsiMethod method = javaPsiFacade.getElementFactory().createMethod(methodName, PsiType.VOID);
        return desktopAppClass.findMethodBySignature(method, true);
    }

    private String getAppPropertiesConfigFromWebXml(ApplicationContext context) {
        return getContextParam(Objects.requireNonNull(context.webXml), "appPropertiesConfig");
    }

    @Nullable
    @Override
    public String resolveAppProperty(ApplicationContext context, String property) {
        return resolveAppProperty(context, property, true);
    }

    @Nullable
    @Override
    public String resolveAppProperty(ApplicationContext context, String property, boolean includeComponents) {
        // The resolution cache lives only for this call, so every lookup rereads the files.
        Map<String, String> resolvedProperties = new HashMap<>();
        AppPropertyFileChain fileChain = loadAppPropertyFiles(context);

        PropertyValue propertyValue = resolveAppPropertyRecursively(property, fileChain.getFiles(), context, resolvedProperties, includeComponents);

        return propertyValue.getValue();
    }

    @NotNull
    @Override
    public Pair<PropertyValue, List<PsiFile>> resolveAppPropertyWithDependencies(ApplicationContext context, String property, boolean includeComponents) {
        Map<String, String> resolvedProperties = new HashMap<>();
        AppPropertyFileChain fileChain = loadAppPropertyFiles(context);

        PropertyValue propertyValue = resolveAppPropertyRecursively(property, fileChain.getFiles(), context, resolvedProperties, includeComponents);

        List<PsiFile> dependencies = StreamEx.of(fileChain.getFiles())
                .map(PropertiesFile::getContainingFile)
                .toList();

        List<PsiFile> fullDependencies = new ArrayList<>(dependencies);

        if (context.desktopAppClass != null) {
            PsiFile desktopAppClassFile = context.desktopAppClass.getContainingFile();
            fullDependencies.add(desktopAppClassFile);
        }

        if (context.webXml != null) {
            fullDependencies.add(context.webXml);
        }

        return new Pair<>(propertyValue, fullDependencies);
    }

    @NotNull
    private PropertyValue resolveAppPropertyRecursively(String property, List<PropertiesFile> files, ApplicationContext context, Map<String, String> resolvedProperties, boolean includeComponents) {
        String propertyValueRaw = getProcessedPropertyValue(context, files, property, includeComponents);
        log.debug("#resolveAppPropertyRecursively; property name: '" + property + "'; processed property value: '" + propertyValueRaw + "'; in files: " +
                StreamEx.of(files).map(f -> f.getVirtualFile().getPath()).joining(", "));

        if (propertyValueRaw == null) {
            return PropertyValue.EMPTY;
        }

        resolvedProperties.put(property, "");

        String result = propertyValueRaw;
        boolean hasPlaceholders;
        do {
            // Search for placeholder
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(result);
            hasPlaceholders = matcher.find();
            if (hasPlaceholders) {
                String placeholderKey = matcher.group(1);

                String resolvedPlaceholderValue = resolvedProperties.get(placeholderKey);
                // Only a key missing from the cache is resolved; a cached "" for a property still
                // in progress is used as is and skips the environment lookup.
                if (resolvedPlaceholderValue == null) {
                    resolvedPlaceholderValue = resolveAppPropertyRecursively(placeholderKey, files, context, resolvedProperties, includeComponents)
                            .getValue();
                }

                if (resolvedPlaceholderValue == null) {
                    resolvedPlaceholderValue = System.getenv(placeholderKey);
                }
                if (resolvedPlaceholderValue == null) {
                    resolvedPlaceholderValue = "";
                }
                // replace the placeholder with its value
                int placeholderStart = matcher.start();
                int placeholderEnd = matcher.end();
                result = result.substring(0, placeholderStart) + resolvedPlaceholderValue + result.substring(placeholderEnd);
            }
        } while (hasPlaceholders);

        // Overwrites the "" marker so later placeholders in the same resolution reuse the expanded
        // value.
        resolvedProperties.put(property, result);
        // Keeps both the expanded text and the raw text from the files.
        return new PropertyValue(result, propertyValueRaw);
    }

    @Nullable
    private String getProcessedPropertyValue(ApplicationContext context, List<PropertiesFile> files, String property, boolean includeComponents) {
        // last-level takes precedence
        for (int i = files.size() - 1; i >= 0; i--) {
            PropertiesFile propertiesFile = files.get(i);
            IProperty appProperty = propertiesFile.findPropertyByKey(property);
            if (appProperty != null) {
                String value = appProperty.getUnescapedValue();
                if (StringUtils.startsWith(value, "+")) { // append to already existing value
                    String appComponentsValue = includeComponents ? getAllComponentsPropertyValue(context, property) : null;
                    String extractedAppPropertyValue = NamingUtil.fromAdditiveProperty(value);
                    return StringUtils.isBlank(appComponentsValue) ? extractedAppPropertyValue : appComponentsValue + ' ' + extractedAppPropertyValue;
                }
                return value;
            }
        }
        if (includeComponents) {
            return getAllComponentsPropertyValue(context, property);
        }
        return null;
    }

    @Nullable
    private String getAllComponentsPropertyValue(ApplicationContext context, String appProperty) {
        String appComponentsConfig;
        if (context.webXml != null) {
            appComponentsConfig = getAppComponentIdsFromWebXml(context);
        } else {
            appComponentsConfig = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppComponents");
        }

        // no app components configured
        if (StringUtils.isBlank(appComponentsConfig))
            return null;

        String[] componentIds = NamingUtil.splitListOfFiles(appComponentsConfig);

        // A new visited set per lookup lets each component be read once even when several depend
        // on it.
        Set<String> values = resolveComponentAppProperty(componentIds, new HashSet<>(), appProperty, getBlockName(context));

        return values.isEmpty() ? null : Joiner.on(' ').skipNulls().join(values);
    }

    @Nullable
    private String getBlockName(ApplicationContext context) {
        Module contextFileModule = ModuleUtilCore.findModuleForPsiElement(context.getMainFile());
        if (contextFileModule == null) {
            return null;
        }
        String moduleName = contextFileModule.getName();

        if (moduleName.endsWith("global")) {
            return "*";
        }
        if (moduleName.endsWith("core")) {
            return "core";
        }
        if (moduleName.endsWith("gui")) {
            return "gui";
        }
        if (moduleName.endsWith("web")) {
            return "web";
        }
        if (moduleName.endsWith("portal")) {
            return "portal";
        }
        if (moduleName.endsWith("desktop")) {
            return "desktop";
        }
        return null;
    }

    /**
     * Depth-first over component descriptors: dependencies named in dependsOn are resolved before
     * the component's own module tags, so in the insertion-ordered result their values come first,
     * and a token repeated later keeps its first position. A component is marked visited before
     * its dependencies are followed, which stops dependency cycles. An id with no descriptor, or a
     * descriptor without a root tag, is not marked and is simply passed over.
     */
    private Set<String> resolveComponentAppProperty(String[] componentIds, Set<String> visitedComponents, String appProperty, String blockName) {
        LinkedHashSet<String> result = new LinkedHashSet<>();

        for (String componentId : componentIds) {
            if (!visitedComponents.contains(componentId)) {
                XmlFile xmlFile = getDescriptorDoc(componentId);
                if (xmlFile != null) {
                    XmlTag rootTag = xmlFile.getRootTag();
                    if (rootTag == null) {
                        continue;
                    }

                    visitedComponents.add(componentId);

                    String dependsOn = rootTag.getAttributeValue("dependsOn");
                    if (StringUtils.isNotBlank(dependsOn)) {
                        List<String> dependsOnList = splitCommaSeparatedValue(dependsOn);

                        if (!dependsOnList.isEmpty()) {
                            String[] dependsComponents = dependsOnList.toArray(ArrayUtilRt.EMPTY_STRING_ARRAY);
                            result.addAll(resolveComponentAppProperty(dependsComponents, visitedComponents, appProperty, blockName));
                        }
                    }

                    for (XmlTag moduleTag : rootTag.findSubTags("module")) {
                        String blocks = moduleTag.getAttributeValue("blocks");
                        List<String> blocksList = splitCommaSeparatedValue(blocks);
                        // A module tag without a blocks attribute yields an empty list and never
                        // matches; a null block name matches only "*".
                        if (blocksList.contains("*") || blocksList.contains(blockName)) {
                            String propertyValue = getPropertyValue(moduleTag, appProperty);
                            if (!StringUtils.isBlank(propertyValue)) {
                                // The value is reduced by fromAdditiveProperty and then split into
                                // separate tokens, so each entry can be deduplicated on its own.
                                result.addAll(Arrays.asList(NamingUtil.splitListOfFiles(NamingUtil.fromAdditiveProperty(propertyValue))));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    private String getPropertyValue(XmlTag moduleTag, String appProperty) {
        for (XmlTag propertyTag : moduleTag.findSubTags("property")) {
            if (appProperty.equals(propertyTag.getAttributeValue("name"))) {
                return propertyTag.getAttributeValue("value");
            }
        }
        return null;
    }


    @Nullable
    private XmlFile getDescriptorDoc(String componentId) {
        // A component id maps to a resource path, so "com.example.addon" becomes
        // "com/example/addon/app-component.xml".
        String appComponentFilePath = componentId.replace('.', '/') + "/app-component.xml";
        return searchHelper.findFile(appComponentFilePath, XmlFile.class, true);
    }

    private String getAppComponentIdsFromWebXml(ApplicationContext context) {
        return getContextParam(Objects.requireNonNull(context.webXml), "appComponents");
    }

    /**
     * Blank or null input gives an empty list; otherwise " a, ,b " gives [a, b], since entries are
     * trimmed and empty ones dropped.
     */
    private List<String> splitCommaSeparatedValue(@Nullable String s) {
        if (StringUtils.isBlank(s)) {
            return Collections.emptyList();
        }
        return Splitter.on(',').omitEmptyStrings().trimResults().splitToList(s);
    }

    /**
     * Chooses the configuration source the same way loadAppPropertyFiles does: the web.xml
     * parameter when present, otherwise the desktop class method.
     */
    private String getAppPropertiesConfig(ApplicationContext context) {
        if (context.webXml != null) {
            return getAppPropertiesConfigFromWebXml(context);
        } else {
            return getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppPropertiesConfig");
        }
    }

    @Override
    public boolean isContextInScope(Module module, ApplicationContext context) {
        VirtualFile contextFile = context.getMainFile().getVirtualFile();
        Module contextModule = projectFileIndex.getModuleForFile(contextFile);
        if (contextModule == null) {
            return false;
        }
        return module.equals(contextModule) || cubaModuleManager.getCorrespondingRootModule(module).equals(contextModule)
                || cubaModuleManager.getCorrespondingRootModule(contextModule).equals(module);
    }

    @Override
    public boolean isContextInScope(VirtualFile virtualFile, ApplicationContext context) {
        Module contextModule = projectFileIndex.getModuleForFile(context.getMainFile().getVirtualFile());
        if (contextModule == null) {
            return false;
        }
        return contextModule.getModuleWithDependenciesScope().accept(virtualFile);
    }
}
