/*
 * Finds parts of Groovy Gradle build and settings scripts in the IntelliJ PSI tree and returns the
 * matching PSI nodes or their literal text; one helper works on XML tags instead. Most lookups
 * scan only the direct children of a file or closure block and keep the first node whose leading
 * text, argument count or closure count matches, returning null when nothing matches. Compound
 * lookups chain simpler ones: a named call is found, its single closure argument is taken, and the
 * search repeats inside that closure, as in buildscript then repositories. The instance holds the
 * project's file set, which only the module-dependency methods read.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.ModuleDependencyPsi;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.auxiliary.GrListOrMap;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrConditionalExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl;

public class ProjectParseHelper {

    /**
     * Compared as a text prefix of the whole call statement in getModuleDependenciesBlock, not as
     * an exact method name.
     */
    private static final String DEPENDENCIES_BLOCK = "dependencies";

    /**
     * Returned by getMavenCredentialsParamValue when the parameter exists but its value is neither
     * a literal nor a conditional ending in a literal, so callers can tell it apart from an absent
     * parameter, which gives null.
     */
    public static final String NON_LITERAL_EXPRESSION = "<NON_LITERAL_EXPRESSION>";

    /**
     * Supplies the root build.gradle to getModuleDependenciesBlock; it is not reassigned after
     * construction.
     */
    private ProjectFiles projectFiles;

    public ProjectParseHelper(ProjectFiles projectFiles) {
        this.projectFiles = projectFiles;
    }

    /**
     * Returns the instance registered as a project-level service through the IntelliJ service
     * manager.
     */
    public static ProjectParseHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectParseHelper.class);
    }
    /**
     * Finds the top-level buildscript { } closure and returns the right-hand side of an assignment
     * spelled exactly "ext.cubaVersion = ..." directly inside it, so a nested form such as ext {
     * cubaVersion = ... } is not found.
     */
    @Nullable
    public GrExpression getCubaVersionValueExpression(@NotNull GroovyFileImpl buildGradleFile) {
        GrClosableBlock buildscriptClosableBlock = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildscriptClosableBlock == null) {
            return null;
        }

        return getMethodCallClosureParamValue(buildscriptClosableBlock, "ext.cubaVersion");
    }

    /**
     * Scans only top-level variable declarations, such as def modulePrefix = ..., and checks every
     * variable in each declaration. It returns the initializer of the first variable named
     * modulePrefix.
     */
    @Nullable
    public GrExpression getModulePrefixValueExpression(@NotNull GroovyFileImpl gradleFile) {
        GrVariableDeclaration[] varDeclarations = gradleFile.findChildrenByClass(GrVariableDeclaration.class);
        for (GrVariableDeclaration variableDeclaration : varDeclarations) {
            for (GrVariable variable : variableDeclaration.getVariables()) {
                if ("modulePrefix".equals(variable.getName())) {
                    return variable.getInitializerGroovy();
                }
            }
        }


        return null;
    }

    /**
     * Inside the top-level cuba { } closure, looks for a direct child call such as "name { ... }"
     * whose invoked text equals configurationName and which has exactly one closure argument.
     * Calls with no closure or with two closures are skipped.
     */
    @Nullable
    public GrMethodCallExpression getCubaNamedConfiguration(@NotNull GroovyFileImpl buildGradleFile, @NotNull String configurationName) {
        GrClosableBlock cubaClosableBlock = getMethodClosableBlock(buildGradleFile, "cuba");
        if (cubaClosableBlock == null) {
            return null;
        }
        GrMethodCallExpression namedConfigurationExpression = Arrays.stream(cubaClosableBlock.getChildren())
                .filter(child -> child instanceof GrMethodCallExpression)
                .map(child -> (GrMethodCallExpression) child)
                .filter(methodCall -> configurationName.equals(methodCall.getFirstChild().getText()))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1)
                .findFirst().orElse(null);

        return namedConfigurationExpression;
    }

    /**
     * Matches assignments by the full source text of the left side, so "ext.cubaVersion" matches
     * only that exact dotted spelling. Assignments without a right side are skipped, so a
     * half-typed "x =" line cannot be returned.
     */
    @Nullable
    public GrExpression getMethodCallClosureParamValue(@NotNull GrClosableBlock closableBlock, @NotNull String paramName) {

        GrExpression paramValue = Arrays.stream(closableBlock.getChildren())
                .filter(child -> child instanceof GrAssignmentExpression)
                .map(child -> (GrAssignmentExpression) child)
                .filter(assignmentExpression -> paramName.equals(assignmentExpression.getLValue().getText())
                 && assignmentExpression.getRValue() != null)
                .map(assignmentExpression -> assignmentExpression.getRValue())
                .findFirst().orElse(null);

        return paramValue;
    }

    /**
     * Checks only the file's top-level calls. The name is compared with the text of the call's
     * first child, which is the invoked expression. With requireClosure set, the call must carry
     * exactly one closure argument; without it, any call with that name qualifies.
     */
    @Nullable
    public GrMethodCallExpression getMethodCall(@NotNull GroovyFileImpl gradleFile, @NotNull String methodName, boolean requireClosure) {
        GrMethodCallExpression methodCall = Arrays.stream(gradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCallExpression -> methodName.equals(methodCallExpression.getFirstChild().getText()))
                .filter(methodCallExpression -> !requireClosure || methodCallExpression.getClosureArguments().length == 1)
                .findFirst()
                .orElse(null);

        return methodCall;
    }

    /**
     * getMethodCall is asked to require a closure, so a call found here has exactly one closure
     * and index 0 always exists.
     */
    @Nullable
    public GrClosableBlock getMethodClosableBlock(@NotNull GroovyFileImpl gradleFile, @NotNull String methodName) {
        GrMethodCallExpression methodCall = getMethodCall(gradleFile, methodName, true);
        if (methodCall == null) {
            return null;
        }

        return methodCall.getClosureArguments()[0];
    }

    /**
     * Two-level lookup: first the top-level buildscript closure, then a repositories closure
     * directly inside it. A top-level repositories block outside buildscript is not returned.
     */
    @Nullable
    public GrClosableBlock getRepositoriesClosableBlock(@NotNull GroovyFileImpl gradleFile) {
        GrClosableBlock buildscriptClosableBlock = getMethodClosableBlock(gradleFile, "buildscript");
        if (buildscriptClosableBlock == null) {
            return null;
        }

        return getMethodClosableBlock(buildscriptClosableBlock, "repositories");
    }

    /**
     * Matches the same way as the file-level overload, but over the closure's direct children, so
     * calls nested deeper inside the closure are not visited.
     */
    @Nullable
    public GrMethodCallExpression getMethodCall(@NotNull GrClosableBlock closableBlock, @NotNull String methodName, boolean requireClosure) {
        GrMethodCallExpression methodCall = Arrays.stream(closableBlock.getChildren())
                .filter(child -> child instanceof GrMethodCallExpression)
                .map(child -> (GrMethodCallExpression) child)
                .filter(methodCallExpression -> methodName.equals(methodCallExpression.getFirstChild().getText()))
                .filter(methodCallExpression -> !requireClosure || methodCallExpression.getClosureArguments().length == 1)
                .findFirst()
                .orElse(null);

        return methodCall;
    }

    @Nullable
    public GrClosableBlock getMethodClosableBlock(@NotNull GrClosableBlock closableBlock, @NotNull String methodName) {
        GrMethodCallExpression method = getMethodCall(closableBlock, methodName, true);
        if (method == null) {
            return null;
        }

        return method.getClosureArguments()[0];
    }

    /**
     * Unlike getMethodCall, this keeps every match in source order and returns an empty array
     * rather than null when nothing matches.
     */
    @NotNull
    public GrMethodCallExpression[] getMethodsCalls(@NotNull GrClosableBlock closableBlock, @NotNull String methodName, boolean requireClosure) {
        GrMethodCallExpression[] methodCalls = Arrays.stream(closableBlock.getChildren())
                .filter(child -> child instanceof GrMethodCallExpression)
                .map(child -> (GrMethodCallExpression) child)
                .filter(methodCallExpression -> methodName.equals(methodCallExpression.getFirstChild().getText()))
                .filter(methodCallExpression -> !requireClosure || methodCallExpression.getClosureArguments().length == 1)
                .toArray(GrMethodCallExpression[]::new);

        return methodCalls;
    }

    @Nullable
    public GroovyPsiElement getMavenRepoUrlValue(@NotNull GrClosableBlock mavenClosableBlock) {
        GroovyPsiElement mavenClosableBlockUrl = Arrays.stream(mavenClosableBlock.getChildren())
                .filter(child -> child instanceof GrApplicationStatement)
                .map(child -> (GrApplicationStatement) child)
                .filter(statement -> statement.getFirstChild() != null)
                .filter(statement -> "url".equals(statement.getFirstChild().getText()))
                .filter(statement -> statement.getArgumentList().getAllArguments().length == 1)
                .map(statement -> statement.getArgumentList().getAllArguments()[0])
                .findFirst()
                .orElse(null);

        if (mavenClosableBlockUrl == null) {
            mavenClosableBlockUrl = Arrays.stream(mavenClosableBlock.getChildren())
                    .filter(child -> child instanceof GrMethodCallExpression)
                    .map(child -> (GrMethodCallExpression) child)
                    .filter(methodCall -> "url".equals(methodCall.getInvokedExpression().getText()))
                    .filter(methodCall -> methodCall.getArgumentList().getAllArguments().length == 1)
                    .map(methodCall -> methodCall.getArgumentList().getAllArguments()[0])
                    .findFirst()
                    .orElse(null);
        }

        return mavenClosableBlockUrl;
    }

    /**
     * Only method-call children count: the first child must be a reference whose text equals
     * paramName, and the last child must be an argument list with exactly one argument. For
     * example, username(someProperty) yields the someProperty expression.
     */
    @Nullable
    public GroovyPsiElement getMavenCredentialsParam(@NotNull GrClosableBlock credentialsClosableBlock, @NotNull String paramName) {
        GroovyPsiElement mavenCredentialsValue = Arrays.stream(credentialsClosableBlock.getChildren())
                .filter(child -> child instanceof GrMethodCallExpression)
                .filter(child -> child.getFirstChild() instanceof GrReferenceExpression)
                .filter(child -> paramName.equals(child.getFirstChild().getText()))
                .filter(child -> child.getLastChild() instanceof GrArgumentList)
                .map(child -> (GrArgumentList) child.getLastChild())
                .filter(argumentList -> argumentList.getAllArguments().length == 1)
                .map(argumentList -> argumentList.getAllArguments()[0])
                .findFirst()
                .orElse(null);

        return mavenCredentialsValue;
    }

    /**
     * Turns the credential value into plain text. A literal loses every quote character, so
     * 'admin' gives admin. For a conditional such as x ? x : 'admin', a literal last child gives
     * admin. Null is returned only when the parameter is absent.
     */
    @Nullable
    public String getMavenCredentialsParamValue(@NotNull GrClosableBlock credentialsClosableBlock, @NotNull String paramName) {
        GroovyPsiElement mavenCredentialsValue = getMavenCredentialsParam(credentialsClosableBlock, paramName);
        if (mavenCredentialsValue == null) {
            return null;
        }

        if (mavenCredentialsValue instanceof GrLiteral) {
            return removeQuotes(mavenCredentialsValue.getText());
        }

        // For a conditional expression the literal of its last branch is used
        if (mavenCredentialsValue instanceof GrConditionalExpression) {
            // The last child is taken as the else branch; if it is not a literal, the code falls
            // through to the sentinel.
            PsiElement elsePart = mavenCredentialsValue.getLastChild();
            if (elsePart instanceof GrLiteral) {
                return removeQuotes(elsePart.getText());
            }
        }

        return NON_LITERAL_EXPRESSION;
    }

    /**
     * Scans the maven { } calls directly inside rootBlock and returns the first whose url, with
     * quotes stripped, equals url character for character. A trailing slash or a different scheme
     * therefore prevents a match.
     */
    @Nullable
    public GrMethodCallExpression getMavenRepoMethodCallByUrl(GrClosableBlock rootBlock, @NotNull String url) {
        return Arrays.stream(getMethodsCalls(rootBlock, "maven", true))
                .filter(maven -> {
                    // getMethodsCalls was asked to require a closure, so each maven call has
                    // exactly one closure at index 0.
                    GroovyPsiElement mavenClosableBlockUrl = getMavenRepoUrlValue(maven.getClosureArguments()[0]);
                    if (mavenClosableBlockUrl != null) {
                        return url.equals(removeQuotes(mavenClosableBlockUrl.getText()));
                    }
                    return false;
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Looks for a top-level call with one closure and a single argument whose text equals the
     * variable name, as in configure(coreModule) { ... }. The invoked method's name is not
     * checked, so the first top-level call of that shape with the same argument text is returned.
     */
    @Nullable
    public GrClosableBlock getModuleConfigurationClosableBlock(@NotNull GroovyFileImpl buildGradleFile, @NotNull String moduleVarName) {
        GrMethodCallExpression coreModuleMethod = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCallExpression -> methodCallExpression.getClosureArguments().length == 1)
                .filter(methodCallExpression -> methodCallExpression.getArgumentList().getAllArguments().length == 1)
                .filter(methodCallExpression -> moduleVarName.equals(methodCallExpression.getArgumentList().getAllArguments()[0].getText()))
                .findFirst()
                .orElse(null);

        if (coreModuleMethod == null) {
            return null;
        }

        return coreModuleMethod.getClosureArguments()[0];
    }

    /**
     * Finds top-level calls whose only expression argument is a list, such as
     * configure([globalModule, coreModule]). It returns the first list whose element texts have
     * the same count as requiredMethods and contain all of them, so order is ignored: [a, b]
     * matches [b, a]. Because only size and containment are checked, [a, b] also matches a
     * required [a, a].
     */
    @Nullable
    public GrListOrMap getConfigureAllExpression(@NotNull GroovyFileImpl buildGradleFile, List<String> requiredMethods) {
        GrMethodCallExpression[] candidates = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCallExpression -> methodCallExpression.getArgumentList().getExpressionArguments().length == 1)
                .filter(methodCallExpression -> methodCallExpression.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                .collect(Collectors.toList())
                .toArray(new GrMethodCallExpression[0]);

        for (GrMethodCallExpression configureAllMethod : candidates) {
            GrListOrMap listOrMap = (GrListOrMap) configureAllMethod
                    .getArgumentList()
                    .getExpressionArguments()[0];

            // Each element's source text is compared, so it must equal the required string
            // exactly, including any qualifier.
            List<String> actualMethods = Arrays.stream(listOrMap.getInitializers())
                    .map(PsiElement::getText)
                    .collect(Collectors.toList());

            if (actualMethods.size() == requiredMethods.size() && actualMethods.containsAll(requiredMethods)) {
                return listOrMap;
            }
        }

        return null;
    }

    /**
     * Among top-level calls with one closure and a single list argument, returns the list of the
     * first whose closure directly contains an apply call with exactly one named argument, plugin:
     * 'groovy'. The value text must be 'groovy' in single quotes, so a double-quoted "groovy" is
     * not recognized.
     */
    @Nullable
    public GrListOrMap getConfigureExpressionGroovy(@NotNull GroovyFileImpl buildGradleFile) {
        GrMethodCallExpression[] candidates = Arrays
                .stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCallExpression -> methodCallExpression.getClosureArguments().length == 1)
                .filter(methodCallExpression -> methodCallExpression.getArgumentList().getExpressionArguments().length == 1)
                .filter(methodCallExpression -> methodCallExpression.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                .collect(Collectors.toList())
                .toArray(new GrMethodCallExpression[0]);

        for (GrMethodCallExpression configureAllMethod : candidates) {
            // requireClosure is false here, so apply calls are accepted whether or not they carry
            // a closure.
            if (Arrays.stream(getMethodsCalls(configureAllMethod.getClosureArguments()[0],
                    "apply", false))
                        .filter(applyMethod -> applyMethod.getArgumentList().getNamedArguments().length == 1)
                        .map(applyMethod -> applyMethod.getArgumentList().getNamedArguments()[0])
                        .filter(namedArgument -> "plugin".equals(namedArgument.getLabelName()))
                        .filter(namedArgument -> namedArgument.getExpression() != null)
                        .filter(namedArgument -> "'groovy'".equals(namedArgument.getExpression().getText()))
                        .findFirst()
                        .orElse(null) != null) {
                // This is the same list element the candidate filter already confirmed to be a
                // GrListOrMap, so the cast holds.
                return (GrListOrMap) configureAllMethod.getExpressionArguments()[0];
            }
        }

        return null;
    }

    /**
     * Matches task declarations in command form, as in task deploy(type: Copy) { }. The statement
     * must have a single argument that is itself a call whose invoked text equals taskName. The
     * inner call, deploy(...), is returned, and the task's closure belongs to that call.
     */
    @Nullable
    public GrMethodCallExpression getTaskExpression(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        GrMethodCallExpression taskExpression = Arrays.stream(parent.getChildren())
                .filter(child -> child instanceof GrApplicationStatement)
                .map(application -> (GrApplicationStatement) application)
                .filter(application -> application.getArgumentList().getAllArguments().length == 1)
                .map(application -> application.getArgumentList().getAllArguments()[0])
                .filter(grPsi -> grPsi instanceof GrMethodCallExpression)
                .map(grPsi -> (GrMethodCallExpression) grPsi)
                .filter(method -> taskName.equals(method.getFirstChild().getText()))
                .findFirst()
                .orElse(null);

        return taskExpression;
    }

    /**
     * Returns null when the task is absent or when its call does not have exactly one closure
     * argument.
     */
    public GrClosableBlock getTaskClosableBlock(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        GrMethodCallExpression taskExpression = getTaskExpression(parent, taskName);
        if (taskExpression == null || taskExpression.getClosureArguments().length != 1) {
            return null;
        }

        return taskExpression.getClosureArguments()[0];
    }

    /**
     * Looks only inside the configure(coreModule) { } block, so tasks declared at file level or in
     * other module blocks are ignored.
     */
    @Nullable
    public GrClosableBlock getDbTaskClosableBlock(@NotNull GroovyFileImpl gradleFile, @NotNull String taskName) {
        GrClosableBlock coreModuleClosableBlock = getModuleConfigurationClosableBlock(gradleFile, "coreModule");
        if (coreModuleClosableBlock == null) {
            return null;
        }

        return getTaskClosableBlock(coreModuleClosableBlock, taskName);
    }

    /**
     * Maps the left-side text of each direct child assignment to its right side. Only reference
     * left sides are kept, such as url or ext.x, and assignments with no right side are dropped.
     * On a repeated key the first wins: url = 'a' followed by url = 'b' maps url to 'a'. A null
     * block gives an empty map.
     */
    public Map<String, GrExpression> getAssignments(@Nullable GroovyPsiElement parentClosableBlock) {
        if (parentClosableBlock == null) {
            return Collections.emptyMap();
        }

        return StreamEx.of(parentClosableBlock.getChildren())
                .filter(it -> it instanceof GrAssignmentExpression)
                .map(it -> (GrAssignmentExpression) it)
                .mapToEntry(GrAssignmentExpression::getLValue, GrAssignmentExpression::getRValue)
                .filterValues(Objects::nonNull)
                .filterKeys(GrReferenceExpression.class::isInstance)
                .mapKeys(PsiElement::getText)
                .toMap((a, b) -> a);
    }

    /**
     * Removes every single and double quote anywhere in the string, not only at the ends: 'a'
     * gives a, and 'it's' gives its.
     */
    public static String removeQuotes(String sourceString) {
        return sourceString.replaceAll("['\"]", "");
    }

    /**
     * Returns the sibling just before the "</" token of the tag, which is the last piece of body
     * content, for example whitespace or the last child tag. A self-closing tag has no such token,
     * so null is returned.
     */
    @Nullable
    public PsiElement getClosingTagStartElement(@NotNull XmlTag xmlTag) {
        return Arrays.stream(xmlTag.getChildren())
                .filter(element -> element instanceof XmlToken)
                .map(element -> (XmlToken) element)
                .filter(xmlToken -> xmlToken.getTokenType() == XmlTokenType.XML_END_TAG_START)
                .map(xmlToken -> xmlToken.getPrevSibling())
                .findFirst()
                .orElse(null);
    }

    /**
     * Walks up recursively, starting at the element's parent, so the element itself is never
     * returned. It returns the nearest ancestor whose class is parentType or a subclass of it, and
     * null once the root is passed. The isAssignableFrom check is what backs the unchecked cast.
     */
    @Nullable
    public <T extends PsiElement> T getParentOfType(@NotNull PsiElement element, @NotNull Class<T> parentType) {
        PsiElement parent = element.getParent();
        if (parent == null) {
            return null;
        } else if (parentType.isAssignableFrom(parent.getClass())) {
            return (T) parent;
        } else {
            return getParentOfType(parent, parentType);
        }
    }

    /**
     * Keeps top-level declarations with exactly one variable whose name ends in "Module", such as
     * def coreModule = ...; a multi-variable declaration like def a, bModule is skipped.
     */
    @NotNull
    public List<GrVariableDeclaration> getModulesDefinitions(@NotNull GroovyFileImpl buildGradleFile) {
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrVariableDeclaration.class))
                .filter(var -> var.getVariables().length == 1)
                .filter(var -> var.getVariables()[0].getName().endsWith("Module"))
                .collect(Collectors.toList());
    }

    /**
     * Finds the first top-level assignment whose left text contains "-global", such as
     * project(':app-global').projectDir = ..., and takes the single literal argument of its
     * qualifier call. The regex is applied to that literal including its quotes, so ':app-global'
     * gives app and ':my-app-global' gives my-app. A double-quoted path does not match, and null
     * is returned whenever the match fails.
     */
    @Nullable
    public String parseLegacyModulePrefix(@NotNull GroovyFileImpl settingsGradleFile) {
        String globalScopeProjectName = Arrays.stream(settingsGradleFile.findChildrenByClass(GrAssignmentExpression.class))
                .filter(assign -> assign.getLValue().getText().contains("-global"))
                .map(assign -> assign.getLValue())
                .filter(leftPart -> leftPart instanceof GrReferenceExpression)
                .map(leftPart -> ((GrReferenceExpression) leftPart).getQualifierExpression())
                .filter(leftPart -> leftPart instanceof GrMethodCallExpression)
                .map(methodCallExpression -> ((GrMethodCallExpression) methodCallExpression).getArgumentList())
                .filter(argumentList -> argumentList.getAllArguments().length == 1)
                .map(argumentList -> argumentList.getAllArguments()[0])
                .filter(modulePathExpression -> modulePathExpression instanceof GrLiteral)
                .map(expression -> expression.getText())
                .findFirst()
                .orElse("");

        // Extracts the prefix from a project path literal like ':prefix-global'
        String modulePrefixRegex = "':([a-zA-z0-9]+(?:-[a-zA-z0-9]+)*)-global'";
        Matcher matcher = Pattern.compile(modulePrefixRegex)
                .matcher(globalScopeProjectName);

        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }
    /**
     * Finds the module's configure block in the root build.gradle by the module's Gradle variable
     * name, then takes the first direct child call whose text starts with "dependencies" and
     * returns that call's first closure child. requireNonNull makes a missing root build file
     * throw a NullPointerException instead of returning null.
     */
    @Nullable
    public GrClosableBlockImpl getModuleDependenciesBlock(@NotNull CubaModule cubaModule) {
        return MetadataUtil.ra(() -> {
            GrClosableBlock moduleGroovyScriptFile = getModuleConfigurationClosableBlock(
                    Objects.requireNonNull(projectFiles.getBuildGradle()), cubaModule.getModuleGradleName()
            );
            if (moduleGroovyScriptFile == null) return null;
            // The first qualifying child is used, so a later dependencies block in the same module
            // is never read.
            GrMethodCallExpressionImpl moduleDependenciesBlockExpr = StreamEx.of(moduleGroovyScriptFile.getChildren())
                    .findFirst(it ->
                            it instanceof GrMethodCallExpressionImpl && it.getText().startsWith(DEPENDENCIES_BLOCK)
                    )
                    .map(GrMethodCallExpressionImpl.class::cast)
                    .orElse(null);
            if (moduleDependenciesBlockExpr == null) return null;
            return StreamEx.of(moduleDependenciesBlockExpr.getChildren())
                    .findFirst(GrClosableBlockImpl.class::isInstance)
                    .map(GrClosableBlockImpl.class::cast)
                    .orElse(null);
        });
    }

    /**
     * Converts each command-style statement directly inside the module's dependencies closure,
     * such as compile project(':x'), through ModuleDependencyPsi.getInstance. Statements it cannot
     * convert are dropped, and the results come back as an immutable list. The list is empty when
     * the module or its dependencies block cannot be found.
     */
    @NotNull
    public List<ModuleDependencyPsi> getModuleDependencies(@NotNull CubaModule cubaModule) {
        @Nullable List<ModuleDependencyPsi> result = MetadataUtil.ra(() -> {
            GrClosableBlockImpl moduleDependenciesClosableBlock = getModuleDependenciesBlock(cubaModule);
            if (moduleDependenciesClosableBlock == null) return Collections.emptyList();
            // Statements are selected by their concrete implementation class, and nonNull removes
            // those that getInstance returned as null.
            return StreamEx.of(moduleDependenciesClosableBlock.getChildren())
                    .select(GrApplicationStatementImpl.class)
                    .map(ModuleDependencyPsi::getInstance)
                    .nonNull()
                    .toImmutableList();
        });
        return result;
    }
}
