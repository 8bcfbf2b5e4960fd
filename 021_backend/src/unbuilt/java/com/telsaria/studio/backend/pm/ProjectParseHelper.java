/*
 * Finds values, blocks and statements inside Gradle build scripts parsed as Groovy PSI trees, plus
 * one lookup in XML tags. Most static methods take a GroovyFileImpl or a GrClosableBlock, scan
 * only its direct children for a method call, assignment or command-style statement whose leading
 * text equals a given name, and return the first match or null. Higher-level lookups chain these:
 * they first find an outer closure such as buildscript, cuba or a module's configuration block,
 * then search inside it. Values come back as PSI expressions with their source text, so callers
 * strip quotes with removeQuotes where needed. Only the two instance methods use the stored
 * project, reading the build file through ProjectFiles inside MetadataUtil.ra.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.ModuleDependencyPsi;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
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
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrConditionalExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrString;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.patterns.GroovyPatterns;

/**
 * Obtained per project through getInstance; apart from the project used by
 * getModuleDependenciesBlock and getModuleDependencies, every method is static and keeps no state.
 */
public class ProjectParseHelper {
    /**
     * Compared as a prefix of a call's whole text, so a call such as dependencies { ... } matches
     * because its text starts with this word.
     */
    private static final String DEPENDENCIES_BLOCK = "dependencies";

    private Project project;

    public ProjectParseHelper(Project project) {
        this.project = project;
    }

    /**
     * Returns the instance that the platform's ServiceManager holds for this project instead of
     * constructing a new helper.
     */
    public static ProjectParseHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectParseHelper.class);
    }

    @Nullable
    public static GrExpression getCubaVersionValueExpression(@NotNull GroovyFileImpl buildGradleFile) {
        // Only top-level calls of the file are searched, so a buildscript block nested inside
        // another closure is not found.
        GrClosableBlock closableBlock = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (closableBlock == null)
            return null;

        // The left side must read exactly ext.cubaVersion, as in ext.cubaVersion = '7.0'; an
        // assignment written as cubaVersion = ... inside a nested ext closure is not a direct
        // child of buildscript and is not found. The result is the right-hand expression with its
        // quotes.
        return getMethodCallClosureParamValue(closableBlock, "ext.cubaVersion");
    }

    @Nullable
    public static GrExpression getArtifactVersion(@NotNull GroovyFileImpl buildGradleFile) {
        // Reaches the artifact closure nested in the top-level cuba block, then returns the
        // expression assigned to version there, or null if either is missing.
        GrClosableBlock artifactClosableBlock = getCubaNamedConfiguration(buildGradleFile, "artifact");
        if (artifactClosableBlock == null)
            return null;

        return getMethodCallClosureParamValue(artifactClosableBlock, "version");
    }

    @Nullable
    public static GrExpression isArtifactSnapshot(@NotNull GroovyFileImpl buildGradleFile) {
        // Returns the expression assigned to isSnapshot, such as the literal true, not a Boolean;
        // null when the artifact block or the assignment is absent.
        GrClosableBlock artifactClosableBlock = getCubaNamedConfiguration(buildGradleFile, "artifact");
        if (artifactClosableBlock == null)
            return null;

        return getMethodCallClosureParamValue(artifactClosableBlock, "isSnapshot");
    }

    @Nullable
    public static GrExpression getModulePrefixValueExpression(@NotNull GroovyFileImpl gradleFile) {
        // Only top-level declarations are scanned, and the first variable named modulePrefix wins,
        // even inside a declaration that defines several variables.
        GrVariableDeclaration[] declarations = gradleFile.findChildrenByClass(GrVariableDeclaration.class);
        for (GrVariableDeclaration declaration : declarations) {
            for (GrVariable variable : declaration.getVariables()) {
                if ("modulePrefix".equals(variable.getName())) {
                    return variable.getInitializerGroovy();
                }
            }
        }

        return null;
    }

    @Nullable
    public static GrClosableBlock getCubaNamedConfiguration(@NotNull GroovyFileImpl buildGradleFile,
                                                            @NotNull String configurationName) {
        // Finds the top-level cuba closure first; configurationName is then matched against the
        // invoked name of its direct child calls.
        GrClosableBlock cubaClosableBlock = getMethodClosableBlock(buildGradleFile, "cuba");
        if (cubaClosableBlock == null)
            return null;
        // The call must have exactly one closure argument, and that closure is returned; for cuba
        // { artifact { version = '1.0' } } with name artifact the result is the inner artifact
        // closure.
        return Arrays.stream(cubaClosableBlock.getChildren())
                .filter(val -> val instanceof GrMethodCallExpression)
                .map(val -> (GrMethodCallExpression) val)
                .filter(methodCall -> configurationName.equals(methodCall.getFirstChild().getText()))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1)
                .map(methodCall -> methodCall.getClosureArguments()[0])
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrExpression getMethodCallClosureParamValue(@NotNull GrClosableBlock closableBlock,
                                                              @NotNull String paramName) {
        // Hands back only the right-hand side, so an assignment found here never yields null
        // unless it is missing altogether.
        GrAssignmentExpression expression = getMethodCallClosureParamExpression(closableBlock, paramName);
        return expression != null ? expression.getRValue() : null;
    }

    @Nullable
    public static GrAssignmentExpression getMethodCallClosureParamExpression(@NotNull GrClosableBlock closableBlock,
                                                                             @NotNull String paramName) {
        // Direct children only; the first assignment whose left side text equals paramName exactly
        // and has a right side wins, and later duplicates are ignored. version = '1.0' matches
        // paramName version, while the parenthesis-free form version '1.0' is not an assignment
        // and does not.
        return Arrays.stream(closableBlock.getChildren())
                .filter(val -> val instanceof GrAssignmentExpression)
                .map(val -> (GrAssignmentExpression) val)
                .filter(assignment -> paramName.equals(assignment.getLValue().getText()))
                .filter(assignment -> assignment.getRValue() != null)
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrMethodCallExpression getMethodCall(@NotNull GroovyFileImpl gradleFile,
                                                       @NotNull String methodName,
                                                       boolean requireClosure) {
        // With requireClosure true a call must carry exactly one closure argument; with false the
        // closure count is not checked at all, so calls with none or several closures also match.
        return Arrays.stream(gradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCall -> methodName.equals(methodCall.getFirstChild().getText()))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1 || !requireClosure)
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrClosableBlock getMethodClosableBlock(@NotNull GroovyFileImpl gradleFile,
                                                         @NotNull String methodName) {
        // requireClosure is true here, which guarantees exactly one closure argument, so indexing
        // element 0 cannot go out of bounds.
        GrMethodCallExpression methodCall = getMethodCall(gradleFile, methodName, true);
        return methodCall == null ? null : methodCall.getClosureArguments()[0];
    }

    @Nullable
    public static GrClosableBlock getRepositoriesClosableBlock(@NotNull GroovyFileImpl buildGradleFile) {
        // Only the repositories block nested inside buildscript is returned; a top-level
        // repositories block is not consulted.
        GrClosableBlock buildScriptClosableBlock = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildScriptClosableBlock == null)
            return null;
        return getMethodClosableBlock(buildScriptClosableBlock, "repositories");
    }

    @Nullable
    public static GrMethodCallExpression getMethodCall(@NotNull GrClosableBlock closableBlock,
                                                       @NotNull String methodName,
                                                       boolean requireClosure) {
        // Same matching as the file overload, but over a closure's direct children, which can be
        // of any PSI kind, hence the instanceof filter before the cast.
        return Arrays.stream(closableBlock.getChildren())
                .filter(val -> val instanceof GrMethodCallExpression)
                .map(val -> (GrMethodCallExpression) val)
                .filter(methodCall -> methodName.equals(methodCall.getFirstChild().getText()))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1 || !requireClosure)
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrApplicationStatement getApplicationStatement(@NotNull GrClosableBlock closableBlock,
                                                                 @NotNull String name) {
        // Matches statements written without parentheses, such as url 'x', by comparing their
        // first child's text to name; no argument count is checked.
        return Arrays.stream(closableBlock.getChildren())
                .filter(val -> val instanceof GrApplicationStatement)
                .map(val -> (GrApplicationStatement) val)
                .filter(applicationStatement -> name.equals(applicationStatement.getFirstChild().getText()))
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrClosableBlock getMethodClosableBlock(@NotNull GrClosableBlock closableBlock,
                                                         @NotNull String methodName) {
        GrMethodCallExpression methodCall = getMethodCall(closableBlock, methodName, true);
        return methodCall == null ? null : methodCall.getClosureArguments()[0];
    }

    @NotNull
    public static GrMethodCallExpression[] getMethodsCalls(@NotNull GrClosableBlock closableBlock,
                                                           @NotNull String methodName,
                                                           boolean requireClosure) {
        // Unlike getMethodCall, returns every match in source order, or an empty array when
        // nothing matches.
        return Arrays.stream(closableBlock.getChildren())
                .filter(val -> val instanceof GrMethodCallExpression)
                .map(val -> (GrMethodCallExpression) val)
                .filter(methodCall -> methodName.equals(methodCall.getFirstChild().getText()))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1 || !requireClosure)
                .toArray(GrMethodCallExpression[]::new);
    }

    @Nullable
    public static GroovyPsiElement getMavenRepoUrlValue(@NotNull GrClosableBlock mavenClosableBlock) {
        // First tries the parenthesis-free form url 'x', which must have exactly one argument; the
        // first-child null check guards the text comparison.
        GroovyPsiElement element = Arrays.stream(mavenClosableBlock.getChildren())
                .filter(val -> val instanceof GrApplicationStatement)
                .map(val -> (GrApplicationStatement) val)
                .filter(applicationStatement -> applicationStatement.getFirstChild() != null)
                .filter(applicationStatement -> "url".equals(applicationStatement.getFirstChild().getText()))
                .filter(applicationStatement ->
                        applicationStatement.getArgumentList().getAllArguments().length == 1)
                .map(applicationStatement -> applicationStatement.getArgumentList().getAllArguments()[0]).findFirst()
                .orElse(null);

        if (element == null) {
            // Falls back to the call form url('x'), matched on the invoked expression's text.
            // Either way the argument element is returned with its quotes, not a plain string.
            element = Arrays.stream(mavenClosableBlock.getChildren())
                    .filter(val -> val instanceof GrMethodCallExpression)
                    .map(val -> (GrMethodCallExpression) val)
                    .filter(methodCall -> "url".equals(methodCall.getInvokedExpression().getText()))
                    .filter(methodCall ->
                            methodCall.getArgumentList().getAllArguments().length == 1)
                    .map(methodCall -> methodCall.getArgumentList().getAllArguments()[0]).findFirst()
                    .orElse(null);
        }

        return element;
    }

    @Nullable
    public static GroovyPsiElement getMavenCredentialsParam(@NotNull GrClosableBlock credentialsClosableBlock,
                                                            @NotNull String paramName) {
        // Accepts calls whose first child is a reference named paramName and whose last child is
        // an argument list with exactly one argument, which is returned as a PSI element.
        return Arrays.stream(credentialsClosableBlock.getChildren())
                .filter(val -> val instanceof GrMethodCallExpression)
                .filter(val -> val.getFirstChild() instanceof GrReferenceExpression)
                .filter(val -> paramName.equals(val.getFirstChild().getText()))
                .filter(val -> val.getLastChild() instanceof GrArgumentList)
                .map(val -> (GrArgumentList) val.getLastChild())
                .filter(val -> val.getAllArguments().length == 1)
                .map(val -> val.getAllArguments()[0])
                .findFirst()
                .orElse(null);
    }

    /**
     * Returned by getMavenCredentialsParamValue when the value is present but cannot be reduced to
     * a literal.
     */
    public static final String NON_LITERAL_EXPRESSION = "<NON_LITERAL_EXPRESSION>";

    @Nullable
    public static String getMavenCredentialsParamValue(@NotNull GrClosableBlock credentialsClosableBlock,
                                                       @NotNull String paramName) {
        // Returns null only when the parameter is not found; any other shape yields a string,
        // possibly the sentinel.
        GroovyPsiElement element = getMavenCredentialsParam(credentialsClosableBlock, paramName);
        if (element == null)
            return null;
        // A literal such as 'admin' yields admin with its quotes removed.
        if (element instanceof GrLiteral) {
            return removeQuotes(element.getText());
        } else if (element instanceof GrConditionalExpression) {
            // For a conditional only the last child is inspected: in x ? x : 'admin' that is the
            // literal 'admin', giving admin; a non-literal last branch yields the sentinel.
            if (element.getLastChild() instanceof GrLiteral) {
                return removeQuotes(element.getLastChild().getText());
            } else {
                return NON_LITERAL_EXPRESSION;
            }
        }
        return NON_LITERAL_EXPRESSION;
    }

    @Nullable
    public static GrMethodCallExpression getMavenRepoMethodCallByUrl(GrClosableBlock block, @NotNull String url) {
        // Only maven calls with exactly one closure are checked, and the URL text is compared with
        // quotes removed, so url "abc" and url 'abc' both match the argument abc.
        GrMethodCallExpression[] methodsCalls = ProjectParseHelper.getMethodsCalls(block, "maven", true);
        for (GrMethodCallExpression methodCall : methodsCalls) {
            GroovyPsiElement mavenRepoUrlValue = getMavenRepoUrlValue(methodCall.getClosureArguments()[0]);
            if (mavenRepoUrlValue != null && url.equals(removeQuotes(mavenRepoUrlValue.getText()))) {
                return methodCall;
            }
        }
        return null;
    }

    @Nullable
    public static GrClosableBlock getModuleConfigurationClosableBlock(@NotNull GroovyFileImpl buildGradleFile,
                                                                      @NotNull String moduleVarName) {
        // Matches a top-level call with one closure and exactly one argument whose text equals
        // moduleVarName, as in configure(coreModule) { ... }; the invoked name itself is not
        // checked, so the first such call with that argument wins.
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(methodCall -> methodCall.getClosureArguments().length == 1)
                .filter(methodCall -> methodCall.getArgumentList().getAllArguments().length == 1)
                .filter(methodCall -> moduleVarName.equals(methodCall.getArgumentList().getAllArguments()[0].getText()))
                .map(methodCall -> methodCall.getClosureArguments()[0])
                .findFirst().orElse(null);
    }

    @Nullable
    public static GrListOrMap getConfigureAllExpression(@NotNull GroovyFileImpl buildGradleFile,
                                                        List<String> moduleVarNames) {
        // Keeps top-level calls whose single expression argument is a list literal, as in
        // configure([globalModule, coreModule]) { ... }.
        List<GrMethodCallExpression> subprojects = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(subproject -> subproject.getArgumentList()
                        .getExpressionArguments().length == 1)
                .filter(subproject -> subproject.getArgumentList()
                        .getExpressionArguments()[0] instanceof GrListOrMap).collect(Collectors.toList());

        for (GrMethodCallExpression subproject : subprojects) {
            GrListOrMap configure = (GrListOrMap) subproject.getArgumentList().getExpressionArguments()[0];
            List<String> elementsName = Arrays.stream(configure.getInitializers())
                    .map(PsiElement::getText).collect(Collectors.toList());
            // The size check plus containsAll makes the comparison order-insensitive: [coreModule,
            // globalModule] matches a request for globalModule and coreModule.
            if (elementsName.size() == moduleVarNames.size()
                    && elementsName.containsAll(moduleVarNames)) {
                return configure;
            }
        }
        return null;
    }

    @Nullable
    public static GrListOrMap getConfigureExpressionWithPlugin(@NotNull GroovyFileImpl buildGradleFile,
                                                               String plugin) {
        // Candidates must have one closure and a single list-literal argument; the list is the
        // result, not the call.
        List<GrMethodCallExpression> expressions = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(expression -> expression.getClosureArguments().length == 1)
                .filter(expression -> expression.getArgumentList()
                        .getExpressionArguments().length == 1)
                .filter(expression -> expression.getArgumentList()
                        .getExpressionArguments()[0] instanceof GrListOrMap).collect(Collectors.toList());
        for (GrMethodCallExpression expression : expressions) {
            // Looks in the closure for apply calls with one named argument labelled plugin; the
            // value is compared with the plugin wrapped in single quotes, so apply(plugin: 'java')
            // matches java but a double-quoted value does not.
            GrNamedArgument plugin1 = Arrays.stream(getMethodsCalls(expression.getClosureArguments()[0], "apply", false))
                    .filter(val -> val.getArgumentList().getNamedArguments().length == 1)
                    .map(val -> val.getArgumentList().getNamedArguments()[0])
                    .filter(named -> "plugin".equals(named.getLabelName()))
                    .filter(named -> named.getExpression() != null)
                    .filter(named -> String.format("'%s'", plugin).equals(named.getExpression().getText()))
                    .findFirst().orElse(null);
            if (plugin1 != null) {
                return (GrListOrMap) expression.getExpressionArguments()[0];
            }
        }
        return null;
    }

    @Nullable
    public static GrMethodCallExpression getTaskExpression(@NotNull GroovyPsiElement parent,
                                                           @NotNull String taskName) {
        // Expects a statement with exactly one argument that is itself a call whose first child's
        // text is taskName, as in task name(...) {...}; the outer statement's own name is not
        // checked.
        return Arrays.stream(parent.getChildren())
                .filter(val -> val instanceof GrApplicationStatement)
                .map(val -> (GrApplicationStatement) val)
                .filter(applicationStatement -> applicationStatement.getArgumentList().getAllArguments().length == 1)
                .map(applicationStatement -> applicationStatement.getArgumentList().getAllArguments()[0])
                .filter(val -> val instanceof GrMethodCallExpression)
                .map(val -> (GrMethodCallExpression) val)
                .filter(methodCall -> taskName.equals(methodCall.getFirstChild().getText()))
                .findFirst().orElse(null);
    }

    public static GrClosableBlock getTaskClosableBlock(@NotNull GroovyPsiElement parent,
                                                       @NotNull String taskName) {
        GrMethodCallExpression taskExpression = getTaskExpression(parent, taskName);
        // The task call may have no closure or several; only exactly one closure is returned,
        // otherwise null.
        if (taskExpression != null && taskExpression.getClosureArguments().length == 1) {
            return taskExpression.getClosureArguments()[0];
        }
        return null;
    }

    @Nullable
    public static GrClosableBlock getDbTaskClosableBlock(@NotNull GroovyFileImpl buildGradleFile,
                                                         @NotNull String taskName) {
        // Task blocks are searched only inside the configuration block whose single argument is
        // coreModule.
        GrClosableBlock moduleConfigurationClosableBlock =
                getModuleConfigurationClosableBlock(buildGradleFile, "coreModule");
        if (moduleConfigurationClosableBlock == null)
            return null;

        return getTaskClosableBlock(moduleConfigurationClosableBlock, taskName);
    }

    /**
     * Maps each assignment's left-side text to its right-hand expression; a null block gives an
     * empty map.
     */
    public static Map<String, GrExpression> getAssignments(@Nullable GroovyPsiElement closableBlock) {
        if (closableBlock == null) {
            return Collections.emptyMap();
        }
        //noinspection unchecked
        return StreamEx.of(closableBlock.getChildren())
                .filter(e -> e instanceof GrAssignmentExpression)
                .map(e -> (GrAssignmentExpression) e)
                .mapToEntry(GrAssignmentExpression::getLValue, GrAssignmentExpression::getRValue)
                .filterValues(Objects::nonNull)
                .filterKeys(k -> k instanceof GrReferenceExpression)
                .mapKeys(PsiElement::getText)
                .toMap((a, b) -> a);
    }

    @Nullable
    public static PsiElement getClosingTagStartElement(@NotNull XmlTag xmlTag) {
        // Returns the sibling just before the end-tag-start token, that is the last content before
        // the closing tag; a self-closing tag has no such token and yields null.
        return Arrays.stream(xmlTag.getChildren())
                .filter(val -> val instanceof XmlToken)
                .map(val -> (XmlToken) val)
                .filter(token -> token.getTokenType() == XmlTokenType.XML_END_TAG_START)
                .map(XmlToken::getPrevSibling)
                .findFirst().orElse(null);
    }

    @Nullable
    public static <T extends PsiElement> T getParentOfType(@NotNull PsiElement element, @NotNull Class<T> parentType) {
        // Walks up recursively from the parent, never testing the element itself, and returns the
        // nearest ancestor assignable to parentType, so subclasses count; null once the root is
        // passed.
        PsiElement parent = element.getParent();
        if (parent == null) {
            return null;
        } else if (parentType.isAssignableFrom(parent.getClass())) {
            //noinspection unchecked
            return (T) parent;
        } else {
            return getParentOfType(parent, parentType);
        }
    }

    @NotNull
    public static List<GrVariableDeclaration> getModulesDefinitions(@NotNull GroovyFileImpl buildGradleFile) {
        // Keeps top-level declarations of exactly one variable whose name ends in Module, such as
        // def coreModule = ...; declarations listing several variables are skipped.
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrVariableDeclaration.class))
                .filter(declaration -> declaration.getVariables().length == 1)
                .filter(declaration -> declaration.getVariables()[0].getName().endsWith("Module"))
                .collect(Collectors.toList());
    }

    @Nullable
    public static String parseLegacyModulePrefix(@NotNull GroovyFileImpl settingsGradleFile) {
        // Searches top-level assignments whose left side mentions -global, takes the qualifier of
        // that reference, and requires it to be a call with a single literal argument, as in
        // project(':app-global').projectDir = ...; the literal text keeps its quotes.
        String content = Arrays.stream(settingsGradleFile.findChildrenByClass(GrAssignmentExpression.class))
                .filter(e -> e.getLValue().getText().contains("-global"))
                .map(GrAssignmentExpression::getLValue)
                .filter(e -> e instanceof GrReferenceExpression)
                .map(e -> ((GrReferenceExpression) e).getQualifierExpression())
                .filter(e -> e instanceof GrMethodCallExpression)
                .map(e -> ((GrMethodCallExpression) e).getArgumentList())
                .filter(args -> args.getAllArguments().length == 1)
                .map(args -> args.getAllArguments()[0])
                .filter(e -> e instanceof GrLiteral)
                .map(PsiElement::getText)
                .findFirst()
                .orElse("");

        // The quotes and leading colon are part of the pattern, and group 1 is the
        // hyphen-separated name before -global: ':app-global' yields app and ':my-app-global'
        // yields my-app after backtracking. When no assignment qualifies, the fallback text cannot
        // match and null is returned.
        Pattern pattern = Pattern.compile("':([a-zA-z0-9]+(?:-[a-zA-z0-9]+)*)-global'");
        Matcher matcher = pattern.matcher(content);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }

    /**
     * Removes every single and double quote anywhere in the text, not just at the ends, so it's
     * becomes its.
     */
    public static String removeQuotes(String var) {
        return var.replaceAll("['\"]", "");
    }


    @Nullable
    public GrClosableBlockImpl getModuleDependenciesBlock(@NotNull CubaModule cubaModule) {
        // Requires the project's build.gradle; Objects.requireNonNull throws if ProjectFiles
        // returns none. The module's configuration block is then located by its Gradle name.
        return MetadataUtil.ra(() -> {
            GrClosableBlock moduleConfigurationClosableBlock = getModuleConfigurationClosableBlock(
                    Objects.requireNonNull(ProjectFiles.getInstance(project).getBuildGradle()), cubaModule.getModuleGradleName());
            if (moduleConfigurationClosableBlock == null) {
                return null;
            }
            // The first direct child call whose text begins with dependencies is taken, and its
            // first closure child is returned; null when the module block, the call or the closure
            // is missing.
            GrMethodCallExpressionImpl dependenciesCall =
                    StreamEx.of(moduleConfigurationClosableBlock.getChildren())
                            .findFirst(e -> e instanceof GrMethodCallExpressionImpl
                                    && e.getText().startsWith(DEPENDENCIES_BLOCK))
                            .map(GrMethodCallExpressionImpl.class::cast)
                            .orElse(null);
            if (dependenciesCall == null) {
                return null;
            }
            return StreamEx.of(dependenciesCall.getChildren())
                    .findFirst(e -> e instanceof GrClosableBlockImpl)
                    .map(GrClosableBlockImpl.class::cast)
                    .orElse(null);
        });
    }

    @NotNull
    public List<ModuleDependencyPsi> getModuleDependencies(@NotNull CubaModule cubaModule) {
        // Converts each parenthesis-free statement in the dependencies block through
        // ModuleDependencyPsi.getInstance, dropping null and invalid results; a missing block
        // gives an empty list, and the result is immutable.
        return MetadataUtil.ra(() -> {
            GrClosableBlockImpl dependenciesBlock = getModuleDependenciesBlock(cubaModule);
            if (dependenciesBlock == null) {
                return Collections.emptyList();
            }
            return StreamEx.of(dependenciesBlock.getChildren())
                    .select(GrApplicationStatementImpl.class)
                    .map(ModuleDependencyPsi::getInstance)
                    .filter(psi -> psi != null && psi.isValid())
                    .toImmutableList();
        });
    }

    /**
     * Collects every apply call anywhere in the file, then keeps the first that sits at top level
     * with a single named argument plugin whose literal value is cuba; quotes are stripped, so
     * both quote styles match, unlike getConfigureExpressionWithPlugin.
     */
    public static GrExpression getApplyCubaPluginExpression(GroovyFileImpl buildGradleFile) {
        return StreamEx.of(
                PsiTreeUtil.collectElements(buildGradleFile,
                        psiElement -> GroovyPatterns.methodCall()
                                .withName("apply").accepts(psiElement)))
                .select(GrCallExpression.class)
                .findFirst(e -> {
                    // The parent must be the file itself, which excludes apply calls nested inside
                    // closures such as a module's configure block.
                    if (!buildGradleFile.equals(e.getParent())) {
                        return false;
                    }
                    GrArgumentList argumentList = e.getArgumentList();
                    if (argumentList == null) {
                        return false;
                    }
                    GroovyPsiElement[] parameters = argumentList.getAllArguments();
                    if (parameters.length != 1) {
                        return false;
                    }
                    return parameters[0] instanceof GrNamedArgument
                            && "plugin".equals(((GrNamedArgument) parameters[0]).getLabelName())
                            && ((GrNamedArgument) parameters[0]).getExpression() instanceof GrLiteral
                            && "cuba".equals(removeQuotes(((GrNamedArgument) parameters[0]).getExpression().getText()));
                }).orElse(null);
    }
}
