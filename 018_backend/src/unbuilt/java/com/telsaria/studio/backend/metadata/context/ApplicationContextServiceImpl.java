/*
 * Finds the application contexts of an IDE project and answers questions about their application
 * properties. There are two kinds of context: each web.xml file, and each desktop main class named
 * by a template.jnlp file. processContexts feeds these contexts to a processor, and getAllContexts
 * collects them. Property lookups first get a list of files, either from the appPropertiesConfig
 * context param or from the constant return value of the desktop class's
 * getDefaultAppPropertiesConfig. They load those files into a chain, look a key up from the last
 * file back to the first, expand ${...} placeholders recursively, and merge additive "+" values
 * with values from the app-component.xml descriptors of the listed components and their dependsOn
 * components.
 */
package com.telsaria.studio.backend.metadata.context;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.CommonProcessors.CollectProcessor;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.jetbrains.annotations.Nullable;

public class ApplicationContextServiceImpl extends ApplicationContextService {

    /**
     * Group 1 captures the key inside ${key}. [^}]+ stops at the first closing brace, so
     * "${a}-${b}" yields "a" first, and "${}" is not matched at all.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    private final SearchHelper searchHelper;
    private final JavaPsiFacade javaPsiFacade;
    private final Project project;
    private final CubaModuleManager cubaModuleManager;
    private final ProjectFileIndex projectFileIndex;

    public ApplicationContextServiceImpl(SearchHelper searchHelper,
                                         JavaPsiFacade javaPsiFacade,
                                         Project project,
                                         CubaModuleManager cubaModuleManager,
                                         ProjectFileIndex projectFileIndex) {
        this.searchHelper = searchHelper;
        this.javaPsiFacade = javaPsiFacade;
        this.project = project;
        this.cubaModuleManager = cubaModuleManager;
        this.projectFileIndex = projectFileIndex;
    }

    @Override
    public void processContexts(Processor<ApplicationContext> processor) {
        // web.xml contexts go to the processor before any desktop context, and a false return
        // stops the whole walk, so the desktop pass is skipped as well.
        Collection<XmlFile> webXmlFiles = searchHelper.findFilesByName("web.xml", XmlFile.class, false);
        for (XmlFile webXml : webXmlFiles) {
            boolean ok = processor.process(new ApplicationContext(webXml));
            if (!ok) return;
        }

        // Several template.jnlp files may name the same main class, and this set makes each
        // desktop class reach the processor once.
        Set<PsiClass> desktopApps = new HashSet<>(5);
        Collection<XmlFile> jnlpFiles = searchHelper.findFilesByName("template.jnlp", XmlFile.class, false);
        for (XmlFile jnlpFile : jnlpFiles) {
            PsiClass desktopApp = extractDesktopAppClass(jnlpFile);
            if (desktopApp == null)
                continue;
            if (!desktopApps.add(desktopApp))
                continue;

            boolean ok = processor.process(new ApplicationContext(desktopApp));
            if (!ok) return;
        }
    }

    @Nullable
    private PsiClass extractDesktopAppClass(XmlFile jnlpXmlFile) {
        XmlTag root = jnlpXmlFile.getRootTag();
        if (root == null)
            return null;

        XmlTag applicationDesc = root.findFirstSubTag("application-desc");
        if (applicationDesc == null)
            return null;

        String mainClassName = applicationDesc.getAttributeValue("main-class");
        if (StringUtils.isEmpty(mainClassName))
            return null;

        PsiClass mainClass = javaPsiFacade.findClass(mainClassName, GlobalSearchScope.projectScope(project));
        if (mainClass == null)
            return null;

        PsiClass desktopApp = javaPsiFacade.findClass("com.telsaria.cuba.desktop.App", GlobalSearchScope.allScope(project));
        if (desktopApp == null)
            return null;

        return mainClass.isInheritor(desktopApp, true) ? mainClass : null;
    }

    @Override
    public List<ApplicationContext> getAllContexts() {
        // CollectProcessor keeps going through every context, so nothing is cut short, and the
        // results are copied into a new list.
        CollectProcessor<ApplicationContext> processor = new CollectProcessor<>();
        processContexts(processor);
        return new ArrayList<>(processor.getResults());
    }

    /**
     * Takes contexts from ApplicationContextService.getInstance(project) rather than from this
     * object directly. File names from all of them are merged into one set, so a name shared by
     * two contexts appears once.
     */
    @Override
    public Set<String> getAllAppPropertyFileNames() {
        //noinspection ConstantConditions
        return StreamEx.of(ApplicationContextService.getInstance(project).getAllContexts())
                .flatCollection(this::getAppPropertyFileNames)
                .toSet();
    }

    @Override
    public Set<String> getAppPropertyFileNames(ApplicationContext context) {
        // Maps the one context to its raw config string and splits that into entries with
        // NamingUtil.splitListOfFiles.
        Set<String> rawFileNames = StreamEx.of(context)
                .map(this::getAppPropertiesConfig)
                .flatArray(NamingUtil::splitListOfFiles)
                .toSet();

        // Keeps only classpath: entries and strips the prefix, so "classpath:app.properties"
        // becomes "app.properties" and a "file:" entry is dropped.
        return StreamEx.of(rawFileNames)
                .filter(path -> path.startsWith("classpath:"))
                .map(path -> path.substring("classpath:".length()))
                .toSet();
    }

    /**
     * Works only for web contexts, because desktop contexts have no web.xml and give null. It
     * reads the raw text of the appProperties context param and finds the first plain-text
     * occurrence of the key.
     */
    @Override
    @Nullable
    public String getAppPropertyValue(ApplicationContext context, String key) {
        if (context.webXml == null)
            return null;

        String propertiesKeyValue = getContextParam(context.webXml, "appProperties");
        if (propertiesKeyValue == null)
            return null;

        int i = propertiesKeyValue.indexOf(key);
        if (i < 0)
            return null;

        // Example: param text "a.b = 1\nc = 2" with key "a.b" gives i=0 and the remainder "= 1\nc
        // = 2". That is cut at the newline to "= 1", and then the leading "=" is stripped, giving
        // "1". With no "=", the rest of the line is returned unchanged.
        String valueWithEquals = propertiesKeyValue.substring(i + key.length()).trim();
        if (valueWithEquals.contains("\n")) {
            valueWithEquals = valueWithEquals.substring(0, valueWithEquals.indexOf("\n"))
                    .trim();
        }
        return valueWithEquals.startsWith("=")
                ? valueWithEquals.substring(1).trim()
                : valueWithEquals;
    }

    /**
     * Returns the text of the matching param-value tag, or null when the file has no root tag or
     * no such param.
     */
    @Nullable
    private String getContextParam(XmlFile context, String paramName) {
        XmlTagValue tagValue = getContextParamTagValue(context, paramName);
        return tagValue != null ? tagValue.getText() : null;
    }

    /**
     * Scans the context-param children of the root tag. An entry with zero or several param-name
     * tags, or with zero or several param-value tags, is skipped. The name comparison is exact and
     * case-sensitive, and the first matching entry wins.
     */
    @Nullable
    @Override
    public XmlTagValue getContextParamTagValue(XmlFile context, String paramName) {
        XmlTag root = context.getRootTag();
        if (root == null)
            return null;

        XmlTag[] contextParams = root.findSubTags("context-param");
        for (XmlTag cpTag : contextParams) {
            XmlTag[] param_names = cpTag.findSubTags("param-name");
            if (param_names.length != 1)
                continue;

            if (!StringUtils.equals(paramName, param_names[0].getValue().getText()))
                continue;

            XmlTag[] param_values = cpTag.findSubTags("param-value");
            if (param_values.length != 1)
                continue;

            return param_values[0].getValue();
        }

        return null;
    }

    /**
     * Takes the config string from web.xml or from the desktop class's method, depending on the
     * context kind. A null config gives an empty chain rather than null.
     */
    @Override
    public AppPropertyFileChain loadAppPropertyFiles(ApplicationContext context) {
        String appPropertiesConfig;
        if (context.webXml != null) {
            appPropertiesConfig = getAppPropertiesConfigFromWebXml(context);
        } else {
            appPropertiesConfig = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppPropertiesConfig");
        }
        if (appPropertiesConfig == null)
            return new AppPropertyFileChain(Collections.emptyList());

        List<PropertiesFile> files = new ArrayList<>();

        // Entries starting with "file:" are skipped. Any name that searchHelper cannot resolve is
        // left out without error, so the chain keeps config order minus the missing files. Later
        // entries override earlier ones during lookup.
        for (String fileName : NamingUtil.splitListOfFiles(appPropertiesConfig)) {
            if (fileName.startsWith("file:"))
                continue;
            if (fileName.startsWith("classpath:"))
                fileName = fileName.substring("classpath:".length());

            PropertiesFile propertiesFile = searchHelper.findFile(fileName, PropertiesFileImpl.class, true);
            if (propertiesFile != null)
                files.add(propertiesFile);
        }

        return new AppPropertyFileChain(files);
    }

    @Nullable
    private String getReturnValueOfMethodFromDesktopApp(ApplicationContext context, String methodName) {
        PsiClass desktopAppClass = context.desktopAppClass;
        if (desktopAppClass == null || !desktopAppClass.isValid())
            return null;

        PsiMethod method = findMethod(desktopAppClass, methodName);
        if (method == null)
            return null;

        return getReturnValueOfMethod(method, new HashSet<>(4));
    }

    @Nullable
    private String getReturnValueOfMethod(PsiMethod method, Set<PsiMethod> visitedMethods) {
        // The visited set stops cycles: a method whose return expression calls itself, directly or
        // through others, yields null instead of recursing forever.
        visitedMethods.add(method);

        PsiCodeBlock body = method.getBody();
        if (body == null || body.getStatements().length < 1)
            return null;

        // Returns inside earlier branches are ignored, and a body that does not end in a return
        // statement gives null.
        PsiStatement lastStmt = body.getStatements()[body.getStatements().length - 1];
        if (!(lastStmt instanceof PsiReturnStatement))
            return null;

        PsiExpression returnValue = ((PsiReturnStatement) lastStmt).getReturnValue();
        Object constValue = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(returnValue);
        if (constValue instanceof String)
            return (String) constValue;
        if (!(returnValue instanceof PsiBinaryExpression))
            return null;

        PsiBinaryExpression binaryExpression = (PsiBinaryExpression) returnValue;
        // Only a binary + is followed. The right operand must itself evaluate to a String
        // constant, and the left operand must be a method call.
        if (binaryExpression.getOperationTokenType() != JavaTokenType.PLUS)
            return null;

        constValue = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(binaryExpression.getROperand());
        if (!(constValue instanceof String))
            return null;
        String constantSuffix = (String) constValue;

        PsiExpression lOperand = binaryExpression.getLOperand();
        if (!(lOperand instanceof PsiMethodCallExpression))
            return null;

        PsiMethod referencedMethod = ((PsiMethodCallExpression) lOperand).resolveMethod();
        if (referencedMethod == null || visitedMethods.contains(referencedMethod))
            return null;

        String returnValueOfReferenced = getReturnValueOfMethod(referencedMethod, visitedMethods);
        return returnValueOfReferenced == null
                ? null
                : returnValueOfReferenced + constantSuffix;
    }

    @Nullable
    private PsiMethod findMethod(PsiClass pc, String name) {
        PsiMethod methodSignature = javaPsiFacade.getElementFactory().createMethod(name, PsiType.VOID);
        return pc.findMethodBySignature(methodSignature, true);
    }

    /**
     * Callers reach this only after checking webXml; on a null webXml, requireNonNull throws.
     */
    private String getAppPropertiesConfigFromWebXml(ApplicationContext appContext) {
        return getContextParam(Objects.requireNonNull(appContext.webXml), "appPropertiesConfig");
    }

    @Override
    @Nullable
    public String resolveAppProperty(ApplicationContext context, String propertyKey) {
        // The default form includes values declared by app components.
        return resolveAppProperty(context, propertyKey, true);
    }

    @Override
    @Nullable
    public String resolveAppProperty(ApplicationContext context, String propertyKey, boolean includeAllComponents) {
        // The map is shared across the whole recursion. It serves as a cache of resolved keys and
        // as a marker for keys still being resolved.
        Map<String, String> evaluatedProperties = new HashMap<>();
        return resolveAppPropertyRecursively(propertyKey, loadAppPropertyFiles(context).getFiles(), context, evaluatedProperties, includeAllComponents);
    }

    @Nullable
    private String resolveAppPropertyRecursively(String key, List<PropertiesFile> fileChain, ApplicationContext context,
                                                 Map<String, String> resolvedProperties, boolean includeAllComponents) {
        String value = getProcessedPropertyValue(context, fileChain, key, includeAllComponents);
        if (value == null)
            return null;

        // Storing "" first marks the key as in progress. For a=${b} and b=${a}, resolving a starts
        // b, which finds a's "" marker. So b becomes "" and a then becomes "", instead of looping.
        resolvedProperties.put(key, "");
        // Replaces one placeholder per pass and rescans from the start of the string. Missing keys
        // become empty strings; for example, "${host}:${port}" with host=localhost and no port
        // gives "localhost:".
        while (true) {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
            boolean found = matcher.find();
            if (!found)
                break;

            String refKey = matcher.group(1);
            // Any cached value is reused, including the "" of a key still in progress, because
            // only null triggers recursion.
            String refValue = resolvedProperties.get(refKey);
            if (refValue == null) {
                refValue = resolveAppPropertyRecursively(refKey, fileChain, context, resolvedProperties, includeAllComponents);
            }
            if (refValue == null)
                refValue = "";

            int start = matcher.start();
            int end = matcher.end();
            value = value.substring(0, start) + refValue + value.substring(end);
        }

        // Replaces the in-progress marker with the fully expanded value, so later references reuse
        // it.
        resolvedProperties.put(key, value);
        return value;
    }

    @Nullable
    private String getProcessedPropertyValue(ApplicationContext context, List<PropertiesFile> fileChain, String key, boolean includeAllComponents) {
        // Walks the chain from last to first, so the last file that defines the key decides the
        // value.
        for (int i = fileChain.size() - 1; i >= 0; i--) {
            PropertiesFile file = fileChain.get(i);
            IProperty property = file.findPropertyByKey(key);
            if (property == null)
                continue;

            String value = property.getUnescapedValue();
            // A value not starting with "+" is returned as is and ignores component values. An
            // additive value is passed through NamingUtil.fromAdditiveProperty and appended after
            // the component values with one space between them.
            if (!StringUtils.startsWith(value, "+")) {
                return value;
            }

            String allComponentsValue = includeAllComponents ? getAllComponentsPropertyValue(context, key) : null;
            String fileValue = NamingUtil.fromAdditiveProperty(value);
            return StringUtils.isBlank(allComponentsValue)
                    ? fileValue
                    : allComponentsValue + " " + fileValue;
        }

        // If no file defines the key, the component values alone are used, or null when components
        // are excluded.
        return includeAllComponents ? getAllComponentsPropertyValue(context, key) : null;
    }

    @Nullable
    private String getAllComponentsPropertyValue(ApplicationContext context, String key) {
        String appComponents;
        if (context.webXml != null) {
            appComponents = getAppComponentIdsFromWebXml(context);
        } else {
            appComponents = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppComponents");
        }
        if (StringUtils.isBlank(appComponents))
            return null;

        Set<String> componentsPropertyValue = resolveComponentAppProperty(
                NamingUtil.splitListOfFiles(appComponents),
                new ArrayList<>(),
                key,
                getBlockName(context));
        // Values are joined with single spaces in first-seen order. An empty result gives null, so
        // the caller falls back to the file value alone.
        return componentsPropertyValue.isEmpty()
                ? null
                : Joiner.on(' ').skipNulls().join(componentsPropertyValue);
    }

    @Nullable
    private String getBlockName(ApplicationContext context) {
        PsiFile mainFile = context.getMainFile();
        if (mainFile == null)
            return null;

        Module module = ModuleUtilCore.findModuleForPsiElement(mainFile);
        if (module == null)
            return null;

        String moduleName = module.getName();

        if (moduleName.endsWith("global")) {
            return "*";
        } else if (moduleName.endsWith("core")) {
            return "core";
        } else if (moduleName.endsWith("gui")) {
            return "gui";
        } else if (moduleName.endsWith("web")) {
            return "web";
        } else if (moduleName.endsWith("portal")) {
            return "portal";
        } else if (moduleName.endsWith("desktop")) {
            return "desktop";
        } else {
            return null;
        }
    }

    private Set<String> resolveComponentAppProperty(String[] appComponents, List<String> processedComponents, String key, String blockName) {
        // Depth-first walk. dependsOn components are resolved before a component's own modules, so
        // dependency values come first in the insertion-ordered set. A component without a
        // descriptor or root tag is skipped together with its dependencies.
        Set<String> values = new LinkedHashSet<>();

        for (String appComponent : appComponents) {
            XmlFile descriptorDoc = getDescriptorDoc(appComponent);
            if (descriptorDoc == null)
                continue;

            XmlTag root = descriptorDoc.getRootTag();
            if (root == null)
                continue;

            String dependsOn = root.getAttributeValue("dependsOn");
            if (StringUtils.isNotBlank(dependsOn)) {
                List<String> list = splitCommaSeparatedValue(dependsOn);
                if (!list.isEmpty())
                    values.addAll(resolveComponentAppProperty(list.toArray(new String[0]), processedComponents, key, blockName));
            }

            // The shared processed list makes each component's modules contribute once, even when
            // several components depend on it.
            if (!processedComponents.contains(appComponent)) {
                for (XmlTag module : root.findSubTags("module")) {
                    List<String> blocks = splitCommaSeparatedValue(module.getAttributeValue("blocks"));
                    // A module applies when its blocks attribute lists "*" or the context's block.
                    // When the block name is null, only "*" modules match, because the split list
                    // never holds null.
                    if (blocks.contains("*") || blocks.contains(blockName)) {
                        String propertyValue = getPropertyValue(module, key);
                        if (!StringUtils.isBlank(propertyValue)) {
                            // The value is split into separate entries, and an entry already in
                            // the set keeps its first position.
                            values.addAll(Arrays.asList(NamingUtil.splitListOfFiles(NamingUtil.fromAdditiveProperty(propertyValue))));
                        }
                    }
                }
                processedComponents.add(appComponent);
            }
        }

        return values;
    }

    @Nullable
    private String getPropertyValue(XmlTag moduleTag, String name) {
        // The first property child whose name attribute matches wins. Its value attribute may
        // itself be null.
        for (XmlTag property : moduleTag.findSubTags("property")) {
            if (name.equals(property.getAttributeValue("name"))) {
                return property.getAttributeValue("value");
            }
        }
        return null;
    }

    @Nullable
    private XmlFile getDescriptorDoc(String appComponentId) {
        // Turns a component id into a descriptor path: "a.b.c" becomes "a/b/c/app-component.xml",
        // which is then normalized and searched for.
        String modulePath = appComponentId.replace('.', '/');
        String fileName = NamingUtil.normalizePath(modulePath + "/app-component.xml");
        return searchHelper.findFile(fileName, XmlFile.class, true);
    }

    private String getAppComponentIdsFromWebXml(ApplicationContext appContext) {
        return getContextParam(Objects.requireNonNull(appContext.webXml), "appComponents");
    }

    private List<String> splitCommaSeparatedValue(@Nullable String value) {
        // Example: " a, ,b " gives ["a","b"]. Null or blank input gives an empty list.
        if (StringUtils.isBlank(value))
            return Collections.emptyList();

        return Splitter.on(',')
                .omitEmptyStrings()
                .trimResults()
                .splitToList(value);
    }

    /**
     * Picks the config source the same way loadAppPropertyFiles does.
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
        // The module and the context match when they are the same module, or when either is the
        // root module that cubaModuleManager gives for the other. A main file outside any module
        // gives false.
        Module contextModule = projectFileIndex.getModuleForFile(context.getMainFile().getVirtualFile());
        if (contextModule == null) {
            return false;
        }
        return module.equals(contextModule) ||
                cubaModuleManager.getCorrespondingRootModule(module).equals(contextModule)
                || cubaModuleManager.getCorrespondingRootModule(contextModule).equals(module);
    }

    @Override
    public boolean isContextInScope(VirtualFile file, ApplicationContext context) {
        Module contextModule = projectFileIndex.getModuleForFile(context.getMainFile().getVirtualFile());
        if (contextModule == null)
            return false;

        // The file counts as in scope when it lies in the context's module or in a module that
        // module depends on.
        GlobalSearchScope contextModuleScope = contextModule.getModuleWithDependenciesScope();

        return contextModuleScope.accept(file);
    }


}
