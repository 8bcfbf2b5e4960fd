/*
 * Reads and edits the Groovy PSI of Gradle build and settings scripts. It finds top-level method
 * blocks, assignments, variables, repositories, tasks and module configuration blocks, and inserts
 * or removes elements inside them. Most lookups build on each other: a file-level search such as
 * getMethodClosableBlock returns a closure, and block-level helpers then search that closure by
 * the text of its direct children. So each level looks only at direct children, and the first
 * match wins. Text comparisons are exact, quotes included, and removeQuotes strips them where a
 * plain value is wanted. The static helpers share no state; the two instance methods use the held
 * project to find the build script.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.ModuleDependencyPsi;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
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
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.path.GrMethodCallExpressionImpl;
import org.jetbrains.plugins.groovy.lang.psi.patterns.GroovyPatterns;

/**
 * The instance form exists so the project can be held for getModuleDependenciesBlock and
 * getModuleDependencies; every other helper is static and works only on the PSI passed in.
 */
public class ProjectParseHelper {

    /**
     * Matched as a text prefix of a child call in getModuleDependenciesBlock, so a call whose text
     * merely starts with this word also qualifies.
     */
    private static final String DEPENDENCIES_BLOCK = "dependencies";

    /**
     * Used only by the instance methods, to reach ProjectFiles and the build script of this
     * project.
     */
    private final Project project;

    public ProjectParseHelper(Project project) {
        this.project = project;
    }

    /**
     * Returns the per-project service registered for this class rather than a new instance, so
     * callers in the same project share one helper.
     */
    public static ProjectParseHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ProjectParseHelper.class);
    }

    @Nullable
    public static GrExpression getCubaVersionValueExpression(@NotNull GroovyFile buildGradleFile) {
        // The version assignment is searched only inside the top-level buildscript closure. A file
        // without that block yields null, the same as a block without the assignment.
        GrClosableBlock buildScripCB = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildScripCB == null) {
            return null;
        }
        // The left side must read exactly ext.cubaVersion; for ext.cubaVersion = '7.2' the result
        // is the literal expression '7.2', quotes still included.
        return getMethodCallClosureParamValue(buildScripCB, "ext.cubaVersion");
    }

    @Nullable
    public static GrExpression getArtifactVersion(@NotNull GroovyFile buildGradleFile) {
        // The version is read from an assignment directly inside the artifact closure of the
        // top-level cuba block. It returns the right-hand expression, not its text.
        GrClosableBlock artifactCB = getCubaNamedConfiguration(buildGradleFile, "artifact");
        if (artifactCB == null) {
            return null;
        }
        return getMethodCallClosureParamValue(artifactCB, "version");
    }

    @Nullable
    public static GrExpression isArtifactSnapshot(@NotNull GroovyFile buildGradleFile) {
        // Same lookup as getArtifactVersion but for the isSnapshot assignment; the result is the
        // raw right-hand expression, so callers must read its text themselves.
        GrClosableBlock artifactCB = getCubaNamedConfiguration(buildGradleFile, "artifact");
        if (artifactCB == null) {
            return null;
        }
        return getMethodCallClosureParamValue(artifactCB, "isSnapshot");
    }

    @Nullable
    public static GrExpression getModulePrefixValueExpression(@NotNull GroovyFile gradleFile) {
        return getVariableValueExpression(gradleFile, "modulePrefix");
    }

    @Nullable
    public static GrExpression getVariableValueExpression(@NotNull GroovyFile gradleFile, @NotNull String variableName) {
        // getChildrenOfTypeAsList returns only direct children of the file, so variables declared
        // inside closures or methods are never found.
        List<GrVariableDeclaration> varDeclList = PsiTreeUtil.getChildrenOfTypeAsList(gradleFile, GrVariableDeclaration.class);
        for (GrVariableDeclaration variableDeclaration : varDeclList) {
            for (GrVariable grVariable : variableDeclaration.getVariables()) {
                if (variableName.equals(grVariable.getName())) {
                    // Returns the initializer of the first variable with this name. A declaration
                    // without an initializer, such as def modulePrefix, yields null, which callers
                    // cannot tell apart from an absent variable.
                    return grVariable.getInitializerGroovy();
                }
            }
        }

        return null;
    }

    @Nullable
    public static GrClosableBlock getCubaNamedConfiguration(@NotNull GroovyFile buildGradleFile, @NotNull String configurationName) {
        // Named configurations live only one level down, as direct method-call children of the
        // top-level cuba closure.
        GrClosableBlock cubaBlock = getMethodClosableBlock(buildGradleFile, "cuba");
        if (cubaBlock == null) {
            return null;
        }

        // A child matches when its invoked text equals the name and it has exactly one closure
        // argument. So artifact { ... } matches, while artifact(x) without a closure or with two
        // closures is skipped.
        return Arrays.stream(cubaBlock.getChildren())
                .filter( child -> child instanceof GrMethodCallExpression)
                .map(child -> ((GrMethodCallExpression) child))
                .filter(expression -> configurationName.equals(expression.getFirstChild().getText())
                        && expression.getClosureArguments().length == 1)
                .map(expression -> expression.getClosureArguments()[0])
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrExpression getMethodCallClosureParamValue(@NotNull GrClosableBlock closableBlock,
            @NotNull String paramName) {
        // Delegates to the assignment search and unwraps the right side; null means either no
        // matching assignment or a block that had none.
        GrAssignmentExpression assignmentExpression = getMethodCallClosureParamExpression(closableBlock, paramName);
        return assignmentExpression != null ? assignmentExpression.getRValue() : null;
    }

    @Nullable
    public static GrAssignmentExpression getMethodCallClosureParamExpression(@NotNull GrClosableBlock closableBlock,
            @NotNull String paramName) {

        // Only direct assignment children whose left side text equals paramName are considered.
        // The right-side null check lets the value helper unwrap the result without a further
        // test.
        return Arrays.stream(closableBlock.getChildren())
                .filter( child -> child instanceof GrAssignmentExpression)
                .map(child -> ((GrAssignmentExpression) child))
                .filter(expression -> paramName.equals(expression.getLValue().getText())
                        && expression.getRValue() != null)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrMethodCallExpression getMethodCall(@NotNull GroovyFile gradleFile, @NotNull String methodName,
            boolean closureValid) {
        // Only top-level calls of the file are searched. When closureValid is false the
        // closure-count filter passes every call, so a call with no closure or several closures
        // can be returned.
        List<GrMethodCallExpression> callList = PsiTreeUtil.getChildrenOfTypeAsList(gradleFile, GrMethodCallExpression.class);

        return callList.stream()
                .filter(expression -> methodName.equals(expression.getFirstChild().getText()))
                .filter(expression -> expression.getClosureArguments().length == 1 || !closureValid)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrMethodCallExpression getMethodCall(@NotNull GrClosableBlock closableBlock, @NotNull String methodName,
            boolean closureValid) {
        // Block-level twin of the file search. It keeps the first direct child call whose invoked
        // text equals methodName and, when closureValid is true, that has exactly one closure
        // argument.
        return Arrays.stream(closableBlock.getChildren())
                .filter(expression -> expression instanceof GrMethodCallExpression)
                .map(expression -> ((GrMethodCallExpression) expression))
                .filter(expression -> methodName.equals(expression.getFirstChild().getText()))
                .filter(expression -> expression.getClosureArguments().length == 1 || !closureValid)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrApplicationStatement getApplicationStatement(@NotNull GrClosableBlock closableBlock, @NotNull String name) {
        // Finds command-style statements written without parentheses, such as url 'x', by the text
        // of their first child. These are GrApplicationStatement nodes, not method calls.
        return Arrays.stream(closableBlock.getChildren())
                .filter(expression -> expression instanceof GrApplicationStatement)
                .map(expression -> ((GrApplicationStatement) expression))
                .filter(expression -> name.equals(expression.getFirstChild().getText()))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrClosableBlock getMethodClosableBlock(@NotNull GrClosableBlock cubaModuleBlock,
            @NotNull String methodName) {
        // closureValid is passed as true, so any call returned has exactly one closure and
        // indexing it at zero cannot go out of bounds.
        GrMethodCallExpression buildMC = getMethodCall(cubaModuleBlock, methodName, true);

        return buildMC == null ? null : buildMC.getClosureArguments()[0];
    }

    @Nullable
    public static GrClosableBlock getMethodClosableBlock(@NotNull GroovyFile gradleFile,
            @NotNull String methodName) {
        // Same guarantee as the block version: the true flag ensures one closure argument before
        // index zero is read.
        GrMethodCallExpression buildMC = getMethodCall(gradleFile, methodName, true);

        return buildMC == null ? null : buildMC.getClosureArguments()[0];
    }

    @Nullable
    public static GrClosableBlock getRepositoriesClosableBlock(@NotNull GroovyFile buildGradleFile) {
        // The repositories block is searched only inside buildscript, not at file top level. A
        // repositories block anywhere else is not returned.
        GrClosableBlock buildScripCB = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildScripCB == null) {
            return null;
        }
        return getMethodClosableBlock(buildScripCB, "repositories");
    }

    @NotNull
    public static GrMethodCallExpression[] getMethodsCalls(@NotNull GrClosableBlock closableBlock, @NotNull String methodName,
            boolean closureValid) {
        // Returns every match in source order instead of the first. The result is an empty array
        // when nothing matches, never null.
        return Arrays.stream(closableBlock.getChildren())
                .filter(expression -> expression instanceof GrMethodCallExpression)
                .map(expression -> ((GrMethodCallExpression) expression))
                .filter(expression -> methodName.equals(expression.getFirstChild().getText()))
                .filter(expression -> expression.getClosureArguments().length == 1 || !closureValid)
                .toArray(GrMethodCallExpression[]::new);
    }

    @Nullable
    public static GroovyPsiElement getMavenRepoUrlValue(@NotNull GrClosableBlock mavenClosableBlock) {
        // First tries the command form url 'x', an application statement whose first child text is
        // url with exactly one argument.
        GroovyPsiElement repoValue = Arrays.stream(mavenClosableBlock.getChildren())
                .filter(child -> child instanceof GrApplicationStatement)
                .map(child -> ((GrApplicationStatement) child))
                .filter(expression -> expression.getFirstChild() != null)
                .filter(expression -> "url".equals(expression.getFirstChild().getText()))
                .filter(expression -> expression.getArgumentList().getAllArguments().length == 1)
                .map(expression -> expression.getArgumentList().getAllArguments()[0])
                .findFirst()
                .orElse(null);

        // Falls back to the parenthesised form url('x'), a method call whose invoked expression
        // text is url. The first form wins when both are present.
        if (repoValue == null) {
            repoValue = Arrays.stream(mavenClosableBlock.getChildren())
                    .filter(child -> child instanceof GrMethodCallExpression)
                    .map(child -> ((GrMethodCallExpression) child))
                    .filter(expression -> "url".equals(expression.getInvokedExpression().getText()))
                    .filter(expression -> expression.getArgumentList().getAllArguments().length == 1)
                    .map(expression -> expression.getArgumentList().getAllArguments()[0])
                    .findFirst()
                    .orElse(null);
        }

        return repoValue;
    }

    @Nullable
    public static GroovyPsiElement getMavenCredentialsParam(@NotNull GrClosableBlock credentialsClosableBlock,
            @NotNull String paramName) {

        // A credential line such as username 'bob' parses as a call whose first child is a
        // reference and whose last child is the argument list. Only one-argument lists qualify,
        // and that single argument is returned.
        return Arrays.stream(credentialsClosableBlock.getChildren())
                .filter(expression -> expression instanceof GrMethodCallExpression)
                .filter(expression -> expression.getFirstChild() instanceof GrReferenceExpression)
                .filter(refExpr -> paramName.equals(refExpr.getFirstChild().getText()))
                .filter(refExpr -> refExpr.getLastChild() instanceof GrArgumentList)
                .map(refExpr -> ((GrArgumentList) refExpr.getLastChild()))
                .filter(arg -> arg.getAllArguments().length == 1)
                .map(arg -> arg.getAllArguments()[0])
                .findFirst()
                .orElse(null);
    }

    /**
     * Sentinel returned by getMavenCredentialsParamValue when a credential is set by an expression
     * whose text cannot be read as a plain value. Callers can compare against it to tell that case
     * from an absent one (null).
     */
    public static final String NON_LITERAL_EXPRESSION = "<NON_LITERAL_EXPRESSION>";

    @Nullable
    public static String getMavenCredentialsParamValue(@NotNull GrClosableBlock credentialsClosableBlock,
            @NotNull String paramName) {
        GroovyPsiElement param = getMavenCredentialsParam(credentialsClosableBlock, paramName);

        // Three outcomes: null when the parameter is absent, the unquoted text for a literal or
        // literal-ended conditional, and the sentinel for anything else, such as a variable
        // reference.
        if (param == null) {
            return null;
        } else if (param instanceof GrLiteral) {
            return removeQuotes(param.getText());
        } else if (param instanceof GrConditionalExpression
                && param.getLastChild() instanceof GrLiteral) {
            // For a conditional like flag ? other : 'guest' the last child is the else literal, so
            // 'guest' becomes guest.
            return removeQuotes(param.getLastChild().getText());
        }

        return NON_LITERAL_EXPRESSION;
    }

    public static void processRepositories(GrClosableBlock repositoriesCB,
            BiConsumer<Repository, GrMethodCallExpression> onRepo) {

        // Only maven calls with exactly one closure are visited, which is what makes the later
        // index-zero reads on the closure arguments valid.
        GrMethodCallExpression[] mavenRepoMethodCalls = getMethodsCalls(repositoriesCB, "maven", true);
        for (GrMethodCallExpression mrMethodCall : mavenRepoMethodCalls) {
            GroovyPsiElement repoUrlValueExpression = getMavenRepoUrlValue(mrMethodCall.getClosureArguments()[0]);

            // A maven block with no readable url is skipped silently and never reaches onRepo.
            if (repoUrlValueExpression != null) {
                String url = removeQuotes(repoUrlValueExpression.getText());
                // Repositories whose unquoted url equals one of these four fixed addresses are
                // skipped and never reported to onRepo. Matching is exact string equality, so a
                // trailing slash would stop a match.
                if (Sets.newHashSet(
                        "http://maven.vaadin.com/vaadin-addons", //vaadin addon
                        "https://repo.cuba-platform.com/content/groups/premium", //premium short
                        "https://cuba-platform.bintray.com/premium", //premium
                        "https://maven.aliyun.com/repository/public"
                ).contains(url)) continue;

                GrClosableBlock credentialsCB = getMethodClosableBlock(mrMethodCall.getClosureArguments()[0], "credentials");
                // Login and password are empty strings when there is no credentials block. If the
                // block exists but lacks the parameter they are null, or the sentinel for
                // non-literal values.
                String login = credentialsCB != null ? getMavenCredentialsParamValue(credentialsCB, "username") : "";
                String pass = credentialsCB != null ? getMavenCredentialsParamValue(credentialsCB, "password") : "";
                // The callback receives both the parsed value and its maven call, so callers can
                // later edit or delete that exact PSI node.
                onRepo.accept(new Repository(url, login, pass), mrMethodCall);
            }
        }
    }

    public static void processReadOnlyRepositories(Project project, Collection<Repository> repositories) {
        // Returns quietly when the project has no build script or the build script has no
        // buildscript repositories block; in those cases the readOnly flags of the given
        // repositories are left unchanged.
        GroovyFileImpl buildGradleFile = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradleFile == null) return;

        GrClosableBlock repositoriesCB = getRepositoriesClosableBlock(buildGradleFile);
        if (repositoriesCB == null) return;

        Set<Repository> rootRepositories = new HashSet<>();
        // Collects the repositories declared in the root buildscript block. Any other repository
        // passed in is then marked read-only.
        processRepositories(repositoriesCB, (repo, psi) -> rootRepositories.add(repo));

        for (Repository repository : repositories) {
            // Membership is decided by Repository equals and hashCode, so a repository counts as
            // editable only if url, login and password compare equal to a parsed root entry.
            repository.setReadOnly(!rootRepositories.contains(repository));
        }
    }

    @Nullable
    public static GrMethodCallExpression getMavenRepoMethodCallByUrl(GrClosableBlock repositoriesCB, @NotNull String url) {
        GrMethodCallExpression[] mavenRepoMethodCalls = getMethodsCalls(repositoriesCB, "maven", true);
        for (GrMethodCallExpression grMethodCallExpression : mavenRepoMethodCalls) {
            GroovyPsiElement repoUrlValueExpression = getMavenRepoUrlValue(grMethodCallExpression.getClosureArguments()[0]);

            // Quotes are stripped from the declared url before comparing, so the url argument must
            // be given without quotes.
            if (repoUrlValueExpression != null && url.equals(removeQuotes(repoUrlValueExpression.getText()))) {
                return grMethodCallExpression;
            }
        }
        return null;
    }

    @Nullable
    public static GrClosableBlock getModuleConfigurationClosableBlock(@NotNull GroovyFileImpl buildGradleFile,
            @NotNull String moduleName) {

        // Matches a top-level call shaped like name(x) { ... }, with exactly one plain argument
        // and one closure, whose argument text equals moduleName. The method name itself is not
        // checked.
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(gme -> gme.getClosureArguments().length == 1)
                .filter(gme -> gme.getArgumentList().getAllArguments().length == 1)
                .filter(gme -> moduleName.equals(gme.getArgumentList().getAllArguments()[0].getText()))
                .map(gme -> gme.getClosureArguments()[0])
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static GrListOrMap getConfigureAllModulesMethodArguments(@NotNull GroovyFileImpl buildGradleFile) {
        // The cast is valid because getMethodWithSpecifiedArguments keeps only calls whose single
        // expression argument is a list or map.
        return getConfigureAllModulesBlock(buildGradleFile)
                .map(call -> (GrListOrMap) call.getArgumentList().getExpressionArguments()[0])
                .orElse(null);
    }

    static Optional<GrMethodCall> getConfigureAllModulesBlock(@NotNull GroovyFileImpl buildGradleFile) {
        // The expected argument list is derived from which module blocks the file actually
        // configures, so the all-modules call is found only if its list names exactly those
        // modules.
        List<String> moduleVariables = getModuleVariables(buildGradleFile);
        return getMethodWithSpecifiedArguments(buildGradleFile, moduleVariables);
    }

    @NotNull
    static List<String> getModuleVariables(@NotNull GroovyFileImpl buildGradleFile) {
        List<String> moduleVariables = new ArrayList<>();
        for (CubaModule module : CubaModule.values()) {
            String moduleVarName = ProjectWriter.getModuleVariableName(module.getModuleName());
            GrClosableBlock moduleClosableBlock = getModuleConfigurationClosableBlock(buildGradleFile, moduleVarName);
            // WEB_THEMES and FRONT are left out even when their configuration block exists, so
            // they never count towards the expected all-modules list.
            if (moduleClosableBlock != null && module != CubaModule.WEB_THEMES &&
                    module != CubaModule.FRONT) {
                moduleVariables.add(moduleVarName);
            }
        }
        return moduleVariables;
    }

    private static Optional<GrMethodCall> getMethodWithSpecifiedArguments(@NotNull GroovyFileImpl buildGradleFile,
                                                                          List<String> moduleVariables) {
        // Candidates are top-level calls with exactly one expression argument that is a list or
        // map; closure arguments are not counted as expression arguments here.
        List<GrMethodCallExpression> methodCalls = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(mc -> mc.getArgumentList().getExpressionArguments().length == 1)
                .filter(mc -> mc.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                .collect(Collectors.toList());

        for (GrMethodCallExpression mc : methodCalls) {
            GrListOrMap moduleConfiguration = (GrListOrMap) mc.getArgumentList().getExpressionArguments()[0];
            List<String> usedModules = Arrays.stream(moduleConfiguration.getInitializers())
                    .map(PsiElement::getText).collect(Collectors.toList());

            // The size check plus containsAll makes this a set-like match. With variables [a, b],
            // the list [b, a] matches but [a, a] and [a, b, b] do not. If no modules were found,
            // the first call with an empty list matches.
            if (usedModules.size() == moduleVariables.size() && usedModules.containsAll(moduleVariables)) {
                return Optional.of(mc);
            }
        }
        return Optional.empty();
    }

    @Nullable
    public static GrListOrMap getConfigureExpressionWithPlugin(@NotNull GroovyFileImpl buildGradleFile, String pluginName) {
        // Candidates are top-level calls with a single list-or-map argument and one closure, such
        // as a call with a module list followed by a configuration closure.
        List<GrMethodCallExpression> methodCallExpressions = Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(expression -> expression.getClosureArguments().length == 1)
                .filter(expression -> expression.getArgumentList().getExpressionArguments().length == 1)
                .filter(expression -> expression.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                .collect(Collectors.toList());

        for (GrMethodCallExpression expression : methodCallExpressions) {
            GrClosableBlock closureArguments = expression.getClosureArguments()[0];
            // apply calls inside the closure are gathered without requiring a closure. Each must
            // carry exactly one named argument labelled plugin.
            GrNamedArgument foundPlugin = Arrays.stream(getMethodsCalls(closureArguments, "apply", false))
                    .filter(expr -> expr.getArgumentList().getNamedArguments().length == 1)
                    .map(expr -> expr.getArgumentList().getNamedArguments()[0])
                    .filter(namedArgument -> "plugin".equals(namedArgument.getLabelName()))
                    .filter(namedArgument -> namedArgument.getExpression() != null)
                    .filter(namedArgument -> String.format("'%s'", pluginName).equals(namedArgument.getExpression().getText()))
                    .findFirst()
                    .orElse(null);

            if (foundPlugin != null) {
                // Returns the list argument of the outer call, not the apply statement, so callers
                // receive the module list that this plugin is applied to.
                return (GrListOrMap) expression.getExpressionArguments()[0];
            }
        }
        return null;
    }

    @Nullable
    public static GrMethodCallExpression findTaskExpression(@NotNull GroovyPsiElement parent, @NotNull String... taskNames) {
        // Task names are tried in the order given and the first one found wins, so earlier names
        // take precedence over later ones.
        for (String taskName : taskNames) {
            GrMethodCallExpression taskExpression = getTaskExpression(parent, taskName);
            if (taskExpression != null) return taskExpression;
        }
        return null;
    }

    @Nullable
    public static GrMethodCallExpression getTaskExpression(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        // Matches the task declaration shape, an application statement with exactly one argument
        // that is itself a call whose invoked text equals taskName, such as task createDb(type: X)
        // { }. Only direct children of parent are examined.
        return Arrays.stream(parent.getChildren())
                .filter(element -> element instanceof GrApplicationStatement)
                .map(element -> (GrApplicationStatement) element)
                .filter(expression -> expression.getArgumentList().getAllArguments().length == 1)
                .map(expression -> expression.getArgumentList().getAllArguments()[0])
                .filter(expression -> expression instanceof GrMethodCallExpression)
                .map(expression -> (GrMethodCallExpression) expression)
                .filter(expression -> taskName.equals(expression.getFirstChild().getText()))
                .findFirst()
                .orElse(null);
    }

    public static GrClosableBlock getTaskClosableBlock(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        GrMethodCallExpression taskExpression = getTaskExpression(parent, taskName);
        // A task declared without a closure, or with more than one, yields null just like a
        // missing task.
        if (taskExpression != null && taskExpression.getClosureArguments().length == 1)
            return taskExpression.getClosureArguments()[0];
        return null;
    }

    @Nullable
    public static GrClosableBlock getDbTaskClosableBlock(@NotNull GroovyFileImpl buildGradleFile, @NotNull String taskName) {
        // Database tasks are looked up only inside the block configured for the coreModule
        // variable; without that block the result is null.
        GrClosableBlock moduleConfigurationClosableBlock = getModuleConfigurationClosableBlock(buildGradleFile, "coreModule");
        if (moduleConfigurationClosableBlock == null) return null;

        return getTaskClosableBlock(moduleConfigurationClosableBlock, taskName);
    }

    public static Map<String, GrExpression> getAssignments(@Nullable GroovyPsiElement propertiesBlock) {
        // A null block gives an empty map, so callers can pass an optional lookup result straight
        // in.
        if (propertiesBlock == null) return Collections.emptyMap();

        // Keys are the text of reference left sides, so indexed or other non-reference targets are
        // dropped. Assignments without a right side are also skipped. When a name is assigned
        // twice the merge keeps the first value.
        return StreamEx.of(propertiesBlock.getChildren()).filter(child -> child instanceof GrAssignmentExpression)
                .map(psi -> (GrAssignmentExpression) psi)
                .filter(psi -> psi.getRValue() != null)
                .mapToEntry(GrAssignmentExpression::getLValue, GrAssignmentExpression::getRValue)
                .filterKeys(lValue -> lValue instanceof GrReferenceExpression)
                .mapKeys(PsiElement::getText).toMap((a, b) -> a);
    }

    @Nullable
    public static PsiElement getClosingTagStartElement(@NotNull XmlTag xmlTag) {
        // Returns the element just before the closing-tag token, which is where new child content
        // can be inserted. A tag without that token, such as a self-closing tag, yields null.
        return Arrays.stream(xmlTag.getChildren())
                .filter(element -> element instanceof XmlToken)
                .map(element -> (XmlToken) element)
                .filter(xmlToken -> xmlToken.getTokenType() == XmlTokenType.XML_END_TAG_START)
                .map(PsiElement::getPrevSibling)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public static <T extends PsiElement> T getParentOfType(@NotNull PsiElement element, @NotNull Class<T> parentType) {
        // Walks up recursively and returns the nearest ancestor whose runtime class is parentType
        // or a subtype of it. It reaches null at the root.
        PsiElement parent = element.getParent();
        if (parent == null) return null;

        if (parentType.isAssignableFrom(parent.getClass())) {
            // The unchecked cast is backed by the isAssignableFrom test on the line above.
            return (T) parent;
        }

        return getParentOfType(parent, parentType);
    }

    @NotNull
    public static List<GrVariableDeclaration> getModulesDefinitions(@NotNull GroovyFileImpl settingsGradleFile) {
        // Keeps only declarations of exactly one variable whose name ends with Module, so a
        // combined declaration of two modules is skipped.
        return Arrays.stream(settingsGradleFile.findChildrenByClass(GrVariableDeclaration.class))
                .filter(expression -> expression.getVariables().length == 1)
                .filter(expression -> expression.getVariables()[0].getName().endsWith("Module"))
                .collect(Collectors.toList());
    }

    @Nullable
    public static String parseLegacyModulePrefix(@NotNull GroovyFileImpl settingsGradleFile) {
        // Looks for an assignment whose target is a property of a call with one literal argument,
        // such as project(':sales-global').projectDir = ... The literal text is kept with its
        // quotes.
        String globalArgument = Arrays.stream(settingsGradleFile.findChildrenByClass(GrAssignmentExpression.class))
                .filter(expr -> expr.getLValue().getText().contains("-global"))
                .map(GrAssignmentExpression::getLValue)
                .filter(expr -> expr instanceof GrReferenceExpression)
                .map(expr -> ((GrReferenceExpression) expr).getQualifierExpression())
                .filter(expr -> expr instanceof GrMethodCallExpression)
                .map(expr -> ((GrMethodCallExpression) expr).getArgumentList())
                .filter(args -> args.getAllArguments().length == 1)
                .map(args -> args.getAllArguments()[0])
                .filter(element -> element instanceof GrLiteral)
                .map(PsiElement::getText)
                .findFirst()
                .orElse("");

        // The pattern needs the quoted form ':name-global' with single quotes. For
        // ':my-app-global' group 1 is my-app; a double-quoted literal does not match and gives
        // null.
        java.util.regex.Pattern pattern = Pattern.compile("':([a-zA-z0-9]+(?:-[a-zA-z0-9]+)*)-global'");
        Matcher matcher = pattern.matcher(globalArgument);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    public static String removeQuotes(String text) {
        // Removes every single and double quote anywhere in the text, not just at the ends. So
        // 'abc' becomes abc, and an inner apostrophe is lost as well.
        return text.replaceAll("['\"]", "");
    }

    public static GrListOrMap findDependsOnListArgument(GrMethodCallExpression createDbTaskMethodCall) {
        // Takes the first named argument labelled dependsOn whose value is a list literal, as in
        // task x(dependsOn: [a, b]). Any other value type gives null.
        return StreamEx.of(createDbTaskMethodCall.getArgumentList().getNamedArguments())
                .filter(namedArgument -> "dependsOn".equals(namedArgument.getLabelName()))
                .map(GrNamedArgument::getExpression)
                .select(GrListOrMap.class)
                .findFirst()
                .orElse(null);
    }

    public static void addElementToClosableBlock(@NotNull GrClosableBlock closableBlock, @NotNull PsiElement newElem) {
        // Inserts the new element just before the closing brace, making it the last statement of
        // the block.
        addElementToClosableBlock(closableBlock, newElem, closableBlock.getRBrace());
    }

    public static void addElementToClosableBlock(@NotNull GrClosableBlock parent, @NotNull PsiElement newElem, @Nullable PsiElement anchor) {
        // Without an anchor nothing is inserted. With the default anchor this happens when the
        // block has no right brace.
        if (anchor == null) return;

        PsiElement newElement;
        // If the anchor is not already preceded by a newline, one is added first and the element
        // goes after it, so the new statement never shares a line with the previous one.
        if (!isNewLineElement(anchor.getPrevSibling())) {
            PsiElement newLine = addNewLine(parent, anchor, true);
            newElement = parent.addAfter(newElem, newLine);
        } else {
            newElement = parent.addBefore(newElem, anchor);
        }

        // Only the inserted element is reformatted, so the indentation of the rest of the block is
        // left untouched.
        CodeStyleManager.getInstance(parent.getProject()).reformat(newElement);

        // Adds a trailing newline when needed, so the closing brace or next statement starts on
        // its own line.
        if (!isNewLineElement(newElement.getNextSibling())) {
            addNewLine(parent, newElement, false);
        }
    }

    @Contract("null -> false")
    public static boolean isNewLineElement(@Nullable PsiElement psiElement) {
        // instanceof is false for null, which is what backs the null -> false contract.
        return psiElement instanceof LeafPsiElement
                && ((LeafPsiElement) psiElement).getElementType() == GroovyElementTypes.NL;
    }

    public static PsiElement addNewLine(PsiElement parent, PsiElement anchor, boolean before) {
        GroovyPsiElementFactory factory = GroovyPsiElementFactory.getInstance(parent.getProject());

        // Creates a single line terminator; before chooses whether it goes in front of or after
        // the anchor, and the inserted node is returned so it can serve as the next anchor.
        PsiElement newLine = factory.createLineTerminator(1);
        return before ? parent.addBefore(newLine, anchor) : parent.addAfter(newLine, anchor);
    }

    @Nullable
    public GrClosableBlockImpl getModuleDependenciesBlock(@NotNull CubaModule cubaModule) {
        // The lookup is passed as a lambda to MetadataUtil.ra and its result is returned.
        // requireNonNull throws if the project has no build script, rather than returning null.
        return MetadataUtil.ra(() -> {
            GrClosableBlock moduleConfigurationClosableBlock = getModuleConfigurationClosableBlock(
                    Objects.requireNonNull(ProjectFiles.getInstance(project).getBuildGradle()),
                    cubaModule.getModuleGradleName());
            if (moduleConfigurationClosableBlock == null) return null;
            // The first child call whose text starts with dependencies is chosen, then its first
            // closure child is returned. A module block without such a call yields null.
            GrMethodCallExpressionImpl dependencies = StreamEx.of(moduleConfigurationClosableBlock.getChildren())
                    .findFirst(it -> it instanceof GrMethodCallExpressionImpl && it.getText().startsWith(DEPENDENCIES_BLOCK))
                    .map(GrMethodCallExpressionImpl.class::cast)
                    .orElse(null);
            if (dependencies == null) return null;
            return StreamEx.of(dependencies.getChildren())
                    .findFirst(it -> it instanceof GrClosableBlockImpl)
                    .map(GrClosableBlockImpl.class::cast)
                    .orElse(null);
        });
    }

    public static void updateDependsOnExpressions(String createDbProjectTask, boolean addSource, GrMethodCallExpression createDbTaskExpression) {
        Project project = createDbTaskExpression.getProject();
        GroovyPsiElementFactory groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
        GrListOrMap dependsOnExpressions = findDependsOnListArgument(createDbTaskExpression);
        // Nothing changes when the task has no dependsOn list literal.
        if (dependsOnExpressions == null) return;

        // Entries are matched by exact text, so the task name must be written the same way it
        // appears in the list.
        GrExpression dependsOnExpression = StreamEx.of(dependsOnExpressions.getInitializers())
                .findFirst(it -> createDbProjectTask.equals(it.getText())).orElse(null);

        if (addSource) {
            if (dependsOnExpression == null) {
                // Adding is idempotent: the name is inserted before the closing bracket only when
                // absent. The whole list is then reformatted to fix its separators and spacing.
                dependsOnExpressions.addBefore(groovyPsiElementFactory.createExpressionFromText(createDbProjectTask, dependsOnExpressions),
                        dependsOnExpressions.getRBrack());
                codeStyleManager.reformat(dependsOnExpressions);
            }
        } else {
            if (dependsOnExpression != null) dependsOnExpression.delete();
            // After removal, if only createDb and updateDb remain, or nothing remains since
            // allMatch is true on an empty list, the whole enclosing task statement is deleted.
            // For [createDb, updateDb, foo], removing foo deletes the task.
            if (StreamEx.of(dependsOnExpressions.getInitializers())
                    .allMatch(it -> it.getText().equals("createDb") || it.getText().equals("updateDb"))) {
                GrApplicationStatement parentTaskStatement = getParentOfType(dependsOnExpressions, GrApplicationStatement.class);
                if (parentTaskStatement != null) parentTaskStatement.delete();
            }
        }
    }

    @NotNull
    public List<ModuleDependencyPsi> getModuleDependencies(@NotNull CubaModule cubaModule) {
        return MetadataUtil.ra(() -> {
            GrClosableBlockImpl moduleDependenciesBlock = getModuleDependenciesBlock(cubaModule);
            if (moduleDependenciesBlock == null) return Collections.emptyList();
            // Each application statement in the dependencies block is wrapped by
            // ModuleDependencyPsi.getInstance. Null or invalid wrappers are dropped, and the
            // result is an immutable list that is empty when the block is missing.
            return StreamEx.of(moduleDependenciesBlock.getChildren())
                    .select(GrApplicationStatementImpl.class)
                    .map(ModuleDependencyPsi::getInstance)
                    .filter(dependencyPsi -> dependencyPsi != null && dependencyPsi.isValid())
                    .toImmutableList();
        });
    }

    public static GrExpression getApplyCubaPluginExpression(GroovyFileImpl buildGradleFile) {
        // All apply calls anywhere in the tree are collected, but the check below keeps only those
        // whose parent is the file itself, that is, top-level statements.
        return StreamEx.of(PsiTreeUtil.collectElements(buildGradleFile, GroovyPatterns.methodCall().withName("apply")::accepts))
                .select(GrCallExpression.class)
                .findFirst(callExpression -> {
                    if (!buildGradleFile.equals(callExpression.getParent())) return false;
                    GrArgumentList argumentList = callExpression.getArgumentList();
                    if (argumentList == null) return false;
                    GroovyPsiElement[] allArguments = argumentList.getAllArguments();
                    // Accepts only a single named argument plugin with a literal value whose
                    // unquoted text is cuba, so apply(plugin: 'cuba') and apply plugin: "cuba"
                    // both match. Extra arguments reject the call.
                    if (allArguments.length != 1) return false;
                    if (!(allArguments[0] instanceof GrNamedArgument)) return false;
                    GrNamedArgument pluginArgument = (GrNamedArgument) allArguments[0];
                    return "plugin".equals(pluginArgument.getLabelName())
                            && pluginArgument.getExpression() instanceof GrLiteral
                            && "cuba".equals(removeQuotes(pluginArgument.getExpression().getText()));
                })
                .orElse(null);
    }
}
