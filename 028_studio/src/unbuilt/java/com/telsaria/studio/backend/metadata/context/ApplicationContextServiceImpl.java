/*
 * Finds application contexts and resolves application properties for them. Web contexts come from
 * each web.xml, and desktop contexts come from the main class in each template.jnlp that extends
 * the desktop App base class. A context's property files are listed either in a web.xml
 * context-param or in the constant return value of a desktop App method. A file listed later
 * overrides one listed earlier. Values starting with "+" are merged with values from app component
 * descriptors, which are walked dependencies first. Placeholders of the form ${name} are expanded
 * recursively, using a cache that lives for one resolve call.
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
import com.intellij.util.ArrayUtilRt;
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

public class ApplicationContextServiceImpl extends ApplicationContextService{
    /**
     * Captures the name inside a placeholder; for example, "a${b}c" yields group "b".
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * Must match the whole entry, so it catches entries that begin with "file", optionally after a
     * quote; loadAppPropertyFiles skips them.
     */
    private static final Pattern INVALID_PATH_PATTERN = Pattern.compile("\"?file.*");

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

    /**
     * Web contexts are offered first, one per web.xml found. Then one desktop context is offered
     * per distinct desktop class. Processing stops as soon as the consumer returns false.
     */
    @Override
    public void processContexts(Processor<ApplicationContext> consumer) {
        // collect web contexts
        Collection<XmlFile> xmlFiles = searchHelper.findFilesByName("web.xml", XmlFile.class, false);
        for (XmlFile webXml : xmlFiles) {
            if (!consumer.process(new ApplicationContext(webXml))) {
                return;
            }
        }

        // collect desktop contexts
        Set<PsiClass> foundClasses = new HashSet<>(5);
        // foundClasses ensures that several templates naming the same main class produce only one
        // context.
        for (XmlFile jnlpFile : searchHelper.findFilesByName("template.jnlp", XmlFile.class, false)) {
            PsiClass psiClass = extractDesktopAppClass(jnlpFile);
            if (psiClass != null) {
                if (foundClasses.add(psiClass)) {
                    if (!consumer.process(new ApplicationContext(psiClass))) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the jnlp's application-desc main-class, but only when that class resolves in project
     * scope and inherits from the desktop App base class. Returns null otherwise, including when
     * the base class cannot be found at all.
     */
    @Nullable
    private PsiClass extractDesktopAppClass(XmlFile jnlpFile) {
        XmlTag rootTag = jnlpFile.getRootTag();
        if (rootTag == null) return null;

        XmlTag appDescTag = rootTag.findFirstSubTag("application-desc");
        if (appDescTag == null) return null;

        String mainClassName = appDescTag.getAttributeValue("main-class");
        if (mainClassName == null || mainClassName.isEmpty()) {
            return null;
        }

        PsiClass psiClass = javaPsiFacade.findClass(mainClassName, GlobalSearchScope.projectScope(project));
        if (psiClass == null) return null;

        // The base class is searched in all scope because it may live in a library, while the main
        // class itself must be project code.
        PsiClass desktopAppCls = javaPsiFacade.findClass("com.telsaria.cuba.desktop.App", GlobalSearchScope.allScope(project));
        if (desktopAppCls == null) {
            // Desktop not included
            return null;
        }

        // The true flag makes the inheritance check deep, so indirect subclasses also qualify.
        if (!psiClass.isInheritor(desktopAppCls, true)) {
            return null;
        }

        return psiClass;
    }

    /**
     * Collects every context: CollectProcessor keeps returning true, so processContexts never
     * stops early.
     */
    @Override
    public List<ApplicationContext> getAllContexts() {
        CollectProcessor<ApplicationContext> processor = new CollectProcessor<>();
        processContexts(processor);
        return new ArrayList<>(processor.getResults());
    }

    /**
     * Takes the union of classpath property file names over all contexts, which are fetched
     * through the registered service instance.
     */
    @Override
    public Set<String> getAllAppPropertyFileNames() {
        return StreamEx.of(ApplicationContextService.getInstance(project).getAllContexts())
                .flatCollection(this::getAppPropertyFileNames)
                .toSet();
    }

    /**
     * Keeps only classpath entries and drops their prefix. For example, the entries
     * classpath:a.properties and file:b.properties leave just a.properties.
     */
    @Override
    public Set<String> getAppPropertyFileNames(ApplicationContext context) {
        return StreamEx.of(context)
                .map(this::getAppPropertiesConfig)
                .flatArray(NamingUtil::splitListOfFiles)
                .filter(it -> it.startsWith("classpath:"))
                .map(it -> it.substring("classpath:".length()))
                .toSet();
    }

    /**
     * Works for web contexts only. It searches the appProperties context-param text for the first
     * occurrence of the name, keeps the rest of that line, and drops a leading "=". For example,
     * text "x = 1\ny = 2" with name y gives " = 2", which becomes "= 2" and then "2".
     */
    @Override
    @Nullable
    public String getAppPropertyValue(ApplicationContext context, String propertyName) {
        if (context.webXml == null) return null;

        String appPropertiesParam = getContextParam(context.webXml, "appProperties");
        if (appPropertiesParam == null) return null;

        int idx = appPropertiesParam.indexOf(propertyName);
        if (idx < 0) return null;

        String res = appPropertiesParam.substring(idx + propertyName.length()).trim();
        // Cutting at the first newline keeps only the value on the property's own line and not the
        // lines after it.
        if (res.contains("\n")) {
            res = res.substring(0, res.indexOf('\n')).trim();
        }
        if (res.startsWith("=")) {
            res = res.substring(1).trim();
        }
        return res;
    }

    @Nullable
    private String getContextParam(XmlFile xmlFile, String name) {
        XmlTagValue paramValue = getContextParamTagValue(xmlFile, name);
        return paramValue != null ? paramValue.getText() : null;
    }

    /**
     * Scans context-param elements in document order and returns the param-value of the first
     * entry whose single param-name equals name. Entries with zero or several name or value tags
     * are skipped, and a null name never matches.
     */
    @Nullable
    @Override
    public XmlTagValue getContextParamTagValue(XmlFile xmlFile, String name) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) return null;

        XmlTag[] contextParamTags = rootTag.findSubTags("context-param");
        for (XmlTag tag : contextParamTags) {
            XmlTag[] nameTags = tag.findSubTags("param-name");
            if (nameTags.length == 1) {
                if (name != null && name.equals(nameTags[0].getValue().getText())) {
                    XmlTag[] valueTags = tag.findSubTags("param-value");
                    if (valueTags.length == 1) {
                        return valueTags[0].getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The returned files keep the order of the config string, which matters because
     * getProcessedPropertyValue lets later files override earlier ones. Desktop contexts read the
     * config from the constant return of getDefaultAppPropertiesConfig.
     */
    @Override
    public AppPropertyFileChain loadAppPropertyFiles(ApplicationContext context) {
        String filesParam;

        if (context.webXml != null) {
            filesParam = getAppPropertiesConfigFromWebXml(context);
        } else {
            filesParam = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppPropertiesConfig");
        }
        // With no config there are no files, so property lookups can only fall back to component
        // values.
        if (filesParam == null) return new AppPropertyFileChain(Collections.emptyList());

        List<PropertiesFile> files = new ArrayList<>();
        for (String fileName : NamingUtil.splitListOfFiles(filesParam)) {
            if (INVALID_PATH_PATTERN.matcher(fileName).matches()) {
                continue;
            }

            // Entries without the classpath prefix are used as resource paths unchanged. Entries
            // whose file is not found are dropped without any error.
            if (fileName.startsWith("classpath:")) {
                fileName = fileName.substring("classpath:".length());
            }

            // The cast holds because the search is restricted to PropertiesFileImpl.
            PropertiesFile file = (PropertiesFile) searchHelper.findFile(fileName, PropertiesFileImpl.class, true);
            if (file != null) {
                files.add(file);
            }
        }
        return new AppPropertyFileChain(files);
    }

    /**
     * Returns null when the desktop class is missing or invalidated, or when it has no
     * parameterless method of that name.
     */
    @Nullable
    private String getReturnValueOfMethodFromDesktopApp(ApplicationContext context, String methodName) {
        PsiClass clazz = context.desktopAppClass;
        if (clazz == null || !clazz.isValid()) return null;

        PsiMethod method = findMethod(clazz, methodName);
        if (method == null) return null;

        return getReturnValueOfMethod(method, new HashSet<>(4));
    }

    /**
     * Statically evaluates the method's final statement when it is a return. The result is either
     * a constant string, or a call plus a constant, where the call's target is evaluated
     * recursively. For example, `return base() + " b.properties"` with base returning
     * "a.properties" gives "a.properties b.properties". Any other form yields null.
     */
    @Nullable
    private String getReturnValueOfMethod(PsiMethod method, Set<PsiMethod> alreadyVisitedMethods) {
        // The method is marked before any recursion, so a chain that calls back into a visited
        // method resolves to null instead of looping.
        alreadyVisitedMethods.add(method);
        PsiCodeBlock body = method.getBody();
        if (body == null || body.getStatements().length < 1) return null;

        // Only the last statement is examined, so returns inside earlier branches are ignored.
        PsiStatement statement = body.getStatements()[body.getStatements().length - 1];
        if (!(statement instanceof PsiReturnStatement)) return null;

        PsiExpression expression = ((PsiReturnStatement) statement).getReturnValue();
        Object constValue = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(expression);
        if (constValue instanceof String) {
            return (String) constValue;
        }

        if (!(expression instanceof PsiBinaryExpression)) return null;

        PsiBinaryExpression binaryExpression = (PsiBinaryExpression) expression;
        if (binaryExpression.getOperationTokenType() != JavaTokenType.PLUS) return null;

        // The right operand must itself be a compile-time constant string; only the left operand
        // may be a method call.
        Object suffixValue = javaPsiFacade.getConstantEvaluationHelper().computeConstantExpression(binaryExpression.getROperand());
        if (!(suffixValue instanceof String)) return null;
        String suffix = (String) suffixValue;

        PsiExpression leftOperand = binaryExpression.getLOperand();
        if (!(leftOperand instanceof PsiMethodCallExpression)) return null;

        PsiMethod method1 = ((PsiMethodCallExpression) leftOperand).resolveMethod();
        if (method1 == null || alreadyVisitedMethods.contains(method1)) return null;
        String prefix = getReturnValueOfMethod(method1, alreadyVisitedMethods);
        if (prefix == null) return null;
        return prefix + suffix;
    }

    /**
     * Builds a void prototype with no parameters. Signature matching compares the name and the
     * parameter list, and the true flag includes inherited methods.
     */
    @Nullable
    private PsiMethod findMethod(PsiClass psiClass, String name) {
        PsiMethod prototype = javaPsiFacade.getElementFactory().createMethod(name, PsiType.VOID);
        return psiClass.findMethodBySignature(prototype, true);
    }

    private String getAppPropertiesConfigFromWebXml(ApplicationContext context) {
        // Callers reach this only for web contexts; requireNonNull makes any other use fail
        // immediately.
        return getContextParam(Objects.requireNonNull(context.webXml), "appPropertiesConfig");
    }

    @Nullable
    @Override
    public String resolveAppProperty(ApplicationContext context, String name) {
        return resolveAppProperty(context, name, true);
    }

    /**
     * A fresh cache is built for each call, so resolved values are never shared between separate
     * resolutions.
     */
    @Nullable
    @Override
    public String resolveAppProperty(ApplicationContext context, String name, boolean deepLookup) {
        // resolves placeholders; with deepLookup, additive values from app components are collected too
        Map<String, String> alreadyResolved = new HashMap<>();
        return resolveAppPropertyRecursively(name, loadAppPropertyFiles(context).getFiles(), context, alreadyResolved, deepLookup);
    }

    /**
     * Stores "" for the name before expanding, so cycles end. For example, with a=${b} and b=${a}:
     * resolving a caches a as "", then resolves b, which finds a cached as "", so b becomes "" and
     * a becomes "".
     */
    @Nullable
    private String resolveAppPropertyRecursively(String name, List<PropertiesFile> files, ApplicationContext context, Map<String, String> alreadyResolved, boolean deepLookup) {
        String value = getProcessedPropertyValue(context, files, name, deepLookup);

        if (value == null) {
            return null;
        }

        alreadyResolved.put(name, "");

        boolean hasPlaceholder;
        // Each pass replaces the first remaining placeholder and then rescans, until none are
        // left. A name that cannot be resolved becomes empty, so "x${missing}y" becomes "xy".
        do {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);

            hasPlaceholder = matcher.find();
            if (hasPlaceholder) {
                String placeholderName = matcher.group(1);
                String replacement = alreadyResolved.get(placeholderName);
                if (replacement == null) {
                    replacement = resolveAppPropertyRecursively(placeholderName, files, context, alreadyResolved, deepLookup);
                }

                if (replacement == null) {
                    replacement = "";
                }

                int placeholderStart = matcher.start();
                int placeholderEnd = matcher.end();
                value = value.substring(0, placeholderStart) + replacement + value.substring(placeholderEnd);
            }
        } while (hasPlaceholder);

        // Overwrites the "" marker with the fully expanded value so later references reuse it.
        alreadyResolved.put(name, value);
        return value;
    }

    /**
     * Scans the files from last to first, so the last file defining the key wins. A value starting
     * with "+" is passed through NamingUtil.fromAdditiveProperty. With deepLookup it is then
     * placed after the component value, separated by a space: component "a b" and processed value
     * "c" give "a b c".
     */
    @Nullable
    private String getProcessedPropertyValue(ApplicationContext context, List<PropertiesFile> files, String name, boolean deepLookup) {
        for (int i = files.size() - 1; i >= 0; i--) {
            PropertiesFile file = files.get(i);

            IProperty property = file.findPropertyByKey(name);
            if (property != null) {
                String value = property.getUnescapedValue();
                if (StringUtils.startsWith(value, "+")) {
                    String propertyValue = deepLookup ? getAllComponentsPropertyValue(context, name) : null;
                    value = NamingUtil.fromAdditiveProperty(value);
                    return StringUtils.isBlank(propertyValue) ? value : propertyValue + ' ' + value;
                } else {
                    return value;
                }
            }
        }
        // When no file defines the key, a deep lookup falls back to the component values alone.
        return deepLookup ? getAllComponentsPropertyValue(context, name) : null;
    }

    /**
     * Component ids come from the appComponents context-param, or from the constant return of
     * getDefaultAppComponents for desktop contexts. The collected values are joined with single
     * spaces. A blank id list or an empty result gives null.
     */
    @Nullable
    private String getAllComponentsPropertyValue(ApplicationContext context, String propertyName) {
        String componentsStr;
        if (context.webXml != null) {
            componentsStr = getAppComponentIdsFromWebXml(context);
        } else {
            componentsStr = getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppComponents");
        }

        if (StringUtils.isBlank(componentsStr)) {
            return null;
        }

        Set<String> combinedProperty = resolveComponentAppProperty(NamingUtil.splitListOfFiles(componentsStr),
                new HashSet<>(), propertyName, getBlockName(context));

        if (combinedProperty.isEmpty()) return null;

        return Joiner.on(' ').skipNulls().join(combinedProperty);
    }

    /**
     * Maps the suffix of the main file's module name to a block name, with "global" mapping to
     * "*". An unknown suffix, or a missing file or module, gives null; in that case
     * resolveComponentAppProperty matches only modules that list "*".
     */
    @Nullable
    private String getBlockName(ApplicationContext context) {
        PsiFile file = context.getMainFile();
        if (file == null) return null;

        Module module = ModuleUtilCore.findModuleForPsiElement(file);
        if (module == null) return null;

        String moduleName = module.getName();
        if(moduleName.endsWith("global")) return "*";
        if(moduleName.endsWith("core")) return "core";
        if(moduleName.endsWith("gui")) return "gui";
        if(moduleName.endsWith("web")) return "web";
        if(moduleName.endsWith("portal")) return "portal";
        if(moduleName.endsWith("desktop")) return "desktop";

        return null;
    }

    /**
     * Works depth-first. Values from a component's dependsOn components are added before its own
     * values, and the LinkedHashSet keeps that order while dropping repeats. The shared
     * alreadyProcessed set lets each component's modules contribute only once, even when several
     * components depend on it.
     */
    private Set<String> resolveComponentAppProperty(String[] componentNames, Set<String> alreadyProcessed,
                                                    String propertyName, String blockName) {
        Set<String> resultSet = new LinkedHashSet<>();
        for (String componentName : componentNames) {
            // Components with no descriptor, or with a descriptor that has no root tag, are
            // skipped without error.
            XmlFile componentFile = getDescriptorDoc(componentName);
            if (componentFile == null) {
                continue;
            }

            XmlTag rootTag = componentFile.getRootTag();
            if (rootTag == null) continue;

            String dependsOn = rootTag.getAttributeValue("dependsOn");
            if (StringUtils.isNotBlank(dependsOn)) {
                List<String> dependentComponents = splitCommaSeparatedValue(dependsOn);
                if (!dependentComponents.isEmpty()) {
                    Set<String> dependenciesValue = resolveComponentAppProperty(dependentComponents.toArray(ArrayUtilRt.EMPTY_STRING_ARRAY),
                            alreadyProcessed, propertyName, blockName);
                    resultSet.addAll(dependenciesValue);
                }
            }

            if (!alreadyProcessed.contains(componentName)) {
                // first process dependencies, then the current component
                for (XmlTag moduleTag : rootTag.findSubTags("module")) {
                    List<String> blocks = splitCommaSeparatedValue(moduleTag.getAttributeValue("blocks"));
                    // A module counts only when its blocks list contains "*" or this block. A
                    // module without a blocks attribute gives an empty list and is skipped.
                    if (!blocks.contains("*") && !blocks.contains(blockName)) {
                        continue;
                    }

                    String value = getPropertyValue(moduleTag, propertyName);
                    if (!StringUtils.isBlank(value)) {
                        // The value is split into separate entries, so repeated entries across
                        // components collapse to their first position.
                        resultSet.addAll(Arrays.asList(NamingUtil.splitListOfFiles(NamingUtil.fromAdditiveProperty(value))));
                    }
                }
                // A component is recorded only after its modules have been read, so a repeat
                // encounter adds nothing more.
                alreadyProcessed.add(componentName);
            }

        }
        return resultSet;
    }

    @Nullable
    private String getPropertyValue(XmlTag moduleTag, String propertyName) {
        XmlTag[] propertyTags = moduleTag.findSubTags("property");
        for (XmlTag tag : propertyTags) {
            if (propertyName.equals(tag.getAttributeValue("name"))) {
                return tag.getAttributeValue("value");
            }
        }
        return null;
    }

    /**
     * The component id becomes a resource path; for example, "a.b.c" looks up
     * "a/b/c/app-component.xml".
     */
    @Nullable
    private XmlFile getDescriptorDoc(String componentName) {
        String fileName = componentName.replace('.', '/') + "/app-component.xml";
        return searchHelper.findFile(fileName, XmlFile.class, true);
    }

    private String getAppComponentIdsFromWebXml(ApplicationContext context) {
        return getContextParam(Objects.requireNonNull(context.webXml), "appComponents");
    }

    /**
     * Splits on commas, trimming each part and dropping empty ones; for example, "core, web,,"
     * gives [core, web]. Null or blank input gives an empty list.
     */
    private List<String> splitCommaSeparatedValue(@Nullable String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        return Splitter.on(',').omitEmptyStrings().trimResults().splitToList(value);
    }

    /**
     * Uses the same source choice as loadAppPropertyFiles: the web.xml param for web contexts,
     * otherwise the desktop method's constant return.
     */
    private String getAppPropertiesConfig(ApplicationContext context) {
        if (context.webXml != null) {
            return getAppPropertiesConfigFromWebXml(context);
        }
        return getReturnValueOfMethodFromDesktopApp(context, "getDefaultAppPropertiesConfig");
    }

    /**
     * The context's module is found by looking up its main file in the project file index. When no
     * module is found, the context is not in scope.
     */
    @Override
    public boolean isContextInScope(Module module, ApplicationContext context) {
        PsiFile mainFile = context.getMainFile();
        Module contextModule = projectFileIndex.getModuleForFile(mainFile.getVirtualFile());
        // in scope if the modules match directly or through their corresponding root modules
        return contextModule != null && (
                module.equals(contextModule)
               || cubaModuleManager.getCorrespondingRootModule(module)
                        .equals(contextModule)
               || cubaModuleManager.getCorrespondingRootModule(contextModule)
                        .equals(module));

    }

    /**
     * A file is in scope when the context module's scope, including its dependencies, accepts it,
     * so files of modules that the context module depends on also count.
     */
    @Override
    public boolean isContextInScope(VirtualFile file, ApplicationContext context) {
        PsiFile mainFile = context.getMainFile();
        Module contextModule = projectFileIndex.getModuleForFile(mainFile.getVirtualFile());
        return contextModule != null && contextModule.getModuleWithDependenciesScope().accept(file);
    }
}
