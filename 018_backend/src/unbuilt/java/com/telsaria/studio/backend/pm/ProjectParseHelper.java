/*
 * Finds and reads parts of Groovy build and settings scripts through their IntelliJ PSI trees, and
 * adds two small PSI helpers for XML tags and ancestor lookup. File-level lookups scan only the
 * direct children of a Groovy file, while closure-level overloads scan only the direct children of
 * one closure block. Callers chain the two kinds, for example buildscript, then repositories, then
 * maven, then url. Matches compare exact source text of callees, left sides or arguments, and the
 * first match in source order wins. Results are live PSI elements that callers can read or edit,
 * and null or an empty result means nothing matched.
 */
package com.telsaria.studio.backend.pm;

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
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ProjectParseHelper {

    /**
     * Returns the per-project service instance; the class has no fields, so its results depend
     * only on the arguments passed.
     */
    public static ProjectParseHelper getInstance(Project project) {
        return ServiceManager.getService(project, ProjectParseHelper.class);
    }

    @Nullable
    public GrExpression getCubaVersionValueExpression(@NotNull GroovyFileImpl buildGradleFile) {
        // Looks for the top-level buildscript { } block, then for an assignment inside it whose
        // left side reads exactly ext.cubaVersion; for ext.cubaVersion = '7.2' the returned
        // expression's text is '7.2', quotes included.
        final GrClosableBlock buildScriptClosure = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildScriptClosure == null) {
            return null;
        }

        return getMethodCallClosureParamValue(buildScriptClosure, "ext.cubaVersion");
    }

    @Nullable
    public GrExpression getModulePrefixValueExpression(@NotNull GroovyFileImpl gradleFile) {
        // findChildrenByClass covers only declarations directly under the file, so a modulePrefix
        // declared inside a block is not found; the initializer is null when the variable has
        // none.
        final GrVariableDeclaration[] grProperties = gradleFile.findChildrenByClass(GrVariableDeclaration.class);
        for (GrVariableDeclaration varDecl : grProperties) {
            for (GrVariable var : varDecl.getVariables()) {
                if ("modulePrefix".equals(var.getName())) {
                    return var.getInitializerGroovy();
                }
            }
        }

        return null;
    }

    @Nullable
    public GrMethodCallExpression getCubaNamedConfiguration(@NotNull GroovyFileImpl buildGradleFile, @NotNull String configurationName) {
        // A call is accepted only when its callee text equals configurationName and it has exactly
        // one trailing closure, and the first such call in the cuba block wins.
        final GrClosableBlock cubaClosure = getMethodClosableBlock(buildGradleFile, "cuba");
        if (cubaClosure == null) {
            return null;
        }
        return Arrays.stream(cubaClosure.getChildren())
                .filter(it -> it instanceof GrMethodCallExpression)
                .map(it -> ((GrMethodCallExpression) it))
                .filter(it -> configurationName.equals(it.getFirstChild().getText())
                        && it.getClosureArguments().length == 1)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GrExpression getMethodCallClosureParamValue(@NotNull GrClosableBlock closableBlock, @NotNull String paramName) {
        // Assignments with no right side are skipped so the map step never yields null, and the
        // left side's text must match paramName character for character.
        return Arrays.stream(closableBlock.getChildren())
                .filter(it -> it instanceof GrAssignmentExpression)
                .map(it -> ((GrAssignmentExpression) it))
                .filter(it -> paramName.equals(it.getLValue().getText())
                        && it.getRValue() != null)
                .map(GrAssignmentExpression::getRValue)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GrMethodCallExpression getMethodCall(@NotNull GroovyFileImpl gradleFile, @NotNull String methodName,
                                                boolean onlyClosureMethod) {
        // With onlyClosureMethod false, any call whose callee text matches is accepted whatever
        // its closure count; with true, exactly one trailing closure is required.
        return Arrays.stream(gradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(it -> methodName.equals(it.getFirstChild().getText()))
                .filter(it -> it.getClosureArguments().length == 1 || !onlyClosureMethod)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GrClosableBlock getMethodClosableBlock(@NotNull GroovyFileImpl gradleFile, @NotNull String methodName) {
        final GrMethodCallExpression methodCall = getMethodCall(gradleFile, methodName, true);
        // Index 0 cannot fail here because getMethodCall was asked for closure-only calls, which
        // have exactly one closure argument.
        return methodCall == null ? null : methodCall.getClosureArguments()[0];
    }

    @Nullable
    public GrClosableBlock getRepositoriesClosableBlock(@NotNull GroovyFileImpl buildGradleFile) {
        final GrClosableBlock buildScriptClosure = getMethodClosableBlock(buildGradleFile, "buildscript");
        if (buildScriptClosure == null) {
            return null;
        }

        // Only a repositories block nested in buildscript is returned; a top-level repositories
        // block is not reached by this path.
        return getMethodClosableBlock(buildScriptClosure, "repositories");
    }

    @Nullable
    public GrMethodCallExpression getMethodCall(@NotNull GrClosableBlock closableBlock, @NotNull String methodName,
                                                boolean onlyClosureMethod) {
        // Same rules as the file-level overload, applied to the closure's direct children.
        return Arrays.stream(closableBlock.getChildren())
                .filter(it -> it instanceof GrMethodCallExpression)
                .map(it -> ((GrMethodCallExpression) it))
                .filter(it -> methodName.equals(it.getFirstChild().getText()))
                .filter(it -> it.getClosureArguments().length == 1 || !onlyClosureMethod)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GrClosableBlock getMethodClosableBlock(@NotNull GrClosableBlock closableBlock, @NotNull String methodName) {
        final GrMethodCallExpression methodCall = getMethodCall(closableBlock, methodName, true);
        return methodCall == null ? null : methodCall.getClosureArguments()[0];
    }

    @NotNull
    public GrMethodCallExpression[] getMethodsCalls(@NotNull GrClosableBlock closableBlock, @NotNull String methodName,
                                                    boolean onlyClosureMethod) {
        // Unlike getMethodCall this keeps every match in source order and returns an empty array
        // when there is none.
        return Arrays.stream(closableBlock.getChildren())
                .filter(it -> it instanceof GrMethodCallExpression)
                .map(it -> ((GrMethodCallExpression) it))
                .filter(it -> methodName.equals(it.getFirstChild().getText()))
                .filter(it -> it.getClosureArguments().length == 1 || !onlyClosureMethod)
                .toArray(GrMethodCallExpression[]::new);
    }

    @Nullable
    public GroovyPsiElement getMavenRepoUrlValue(@NotNull GrClosableBlock mavenClosableBlock) {
        // Only children parsed as application statements named url with exactly one argument
        // count, so an assignment such as url = '...' is skipped; the argument element is returned
        // with its quotes.
        return Arrays.stream(mavenClosableBlock.getChildren())
                .filter(it -> it instanceof GrApplicationStatement)
                .map(it -> ((GrApplicationStatement) it))
                .filter(it -> it.getFirstChild() != null)
                .filter(it -> "url".equals(it.getFirstChild().getText()))
                .filter(it -> it.getArgumentList().getAllArguments().length == 1)
                .map(it -> it.getArgumentList().getAllArguments()[0])
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GroovyPsiElement getMavenCredentialsParam(@NotNull GrClosableBlock credentialsClosableBlock,
                                                     @NotNull String name) {
        // The callee must be a reference whose text equals name, and the last child must be an
        // argument list with one argument, so a call that ends in a closure is excluded.
        return Arrays.stream(credentialsClosableBlock.getChildren())
                .filter(it -> it instanceof GrMethodCallExpression)
                .filter(it -> it.getFirstChild() instanceof GrReferenceExpression)
                .filter(it -> name.equals(it.getFirstChild().getText()))
                .filter(it -> it.getLastChild() instanceof GrArgumentList)
                .map(it -> (GrArgumentList) it.getLastChild())
                .filter(it -> it.getAllArguments().length == 1)
                .map(it -> it.getAllArguments()[0])
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public String getMavenCredentialsParamValue(@NotNull GrClosableBlock credentialsClosableBlock,
                                                @NotNull String paramName) {
        final GroovyPsiElement mavenCredentialsParam = getMavenCredentialsParam(credentialsClosableBlock, paramName);
        if (mavenCredentialsParam == null) {
            return null;
        }

        final String value;
        // For a conditional the text of its last child is used, so for a ? b : 'admin' the result
        // becomes admin after quote removal; any other expression is taken as written.
        if (mavenCredentialsParam instanceof GrConditionalExpression) {
            final PsiElement lastChild = mavenCredentialsParam.getLastChild();
            value = lastChild.getText();
        } else {
            value = mavenCredentialsParam.getText();
        }

        return removeQuotes(value);
    }

    /**
     * Every single and double quote is removed, wherever it appears: 'repo' becomes repo and
     * "it's" becomes its.
     */
    public static String removeQuotes(String name) {
        return name.replaceAll("['\"]", "");
    }

    @Nullable
    public GrMethodCallExpression getMavenRepoMethodCallByUrl(GrClosableBlock repositoryClosable,
                                                              @NotNull String url) {
        // Only maven calls with one closure are checked; the url is compared after quote removal
        // with no other normalization, so a trailing slash difference means no match.
        final GrMethodCallExpression[] methodCalls = getMethodsCalls(repositoryClosable, "maven", true);
        for (GrMethodCallExpression methodCall : methodCalls) {
            final GroovyPsiElement mavenRepoUrlValue = getMavenRepoUrlValue(methodCall.getClosureArguments()[0]);
            if (mavenRepoUrlValue != null && url.equals(removeQuotes(mavenRepoUrlValue.getText()))) {
                return methodCall;
            }
        }

        return null;
    }

    @Nullable
    public GrClosableBlock getModuleConfigurationClosableBlock(
            @NotNull GroovyFileImpl buildGradleFile, @NotNull String coreProjectDefinitionName) {
        // Matches top-level calls such as configure(coreModule) { } by the exact text of their
        // single argument, so coreProjectDefinitionName must be written as it is in the script.
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                .filter(it -> it.getClosureArguments().length == 1)
                .filter(it -> it.getArgumentList().getAllArguments().length == 1)
                .filter(it -> coreProjectDefinitionName.equals(it.getArgumentList().getAllArguments()[0].getText()))
                .map(it -> it.getClosureArguments()[0])
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public GrListOrMap getConfigureAllExpression(@NotNull GroovyFileImpl buildGradleFile, List<String> values) {

        // Unlike getConfigureExpressionGroovy no closure is required here; any call whose only
        // expression argument is a list or map literal becomes a candidate.
        final List<GrMethodCallExpression> configurationsExpressions =
                Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                        .filter(it -> it.getArgumentList().getExpressionArguments().length == 1)
                        .filter(it -> it.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                        .collect(Collectors.toList());

        for (GrMethodCallExpression it : configurationsExpressions) {
            final PsiElement arg = it.getArgumentList().getExpressionArguments()[0];
            final GrListOrMap listOrMap = (GrListOrMap) arg;
            final List<String> configurationNames = Arrays.stream(listOrMap.getInitializers())
                    .map(PsiElement::getText)
                    .collect(Collectors.toList());

            // Equal size plus containsAll makes the match ignore order: values [globalModule,
            // coreModule] match configure([coreModule, globalModule]). With duplicates the check
            // is one-sided, so list [a, b] matches values [a, a], but list [a, a] does not match
            // values [a, b].
            if (configurationNames.size() != values.size()) {
                continue;
            }

            if (!configurationNames.containsAll(values)) {
                continue;
            }

            return listOrMap;
        }

        return null;
    }

    /**
     * Finds the list argument of a configure([...]) { } block whose closure applies the groovy plugin.
     */
    @Nullable
    public GrListOrMap getConfigureExpressionGroovy(@NotNull GroovyFileImpl buildGradleFile) {
        final List<GrMethodCallExpression> configurationsExpressions =
                Arrays.stream(buildGradleFile.findChildrenByClass(GrMethodCallExpression.class))
                        .filter(it -> it.getClosureArguments().length == 1)
                        .filter(it -> it.getArgumentList().getExpressionArguments().length == 1)
                        .filter(it -> it.getArgumentList().getExpressionArguments()[0] instanceof GrListOrMap)
                        .collect(Collectors.toList());

        for (GrMethodCallExpression configurationsExpression : configurationsExpressions) {
            // Inside each candidate closure, apply calls with a single named argument labelled
            // plugin are checked, and its text must be exactly 'groovy' in single quotes, so
            // "groovy" in double quotes does not match.
            final GrNamedArgument groovyPluginArg =
                    Arrays.stream(getMethodsCalls(configurationsExpression.getClosureArguments()[0], "apply", false))
                            .filter(it -> it.getArgumentList().getNamedArguments().length == 1)
                            .map(it -> it.getArgumentList().getNamedArguments()[0])
                            .filter(it -> "plugin".equals(it.getLabelName()))
                            .filter(it -> it.getExpression() != null)
                            .filter(it -> "'groovy'".equals(it.getExpression().getText()))
                            .findFirst().orElse(null);

            if (groovyPluginArg == null) {
                continue;
            }

            // The cast cannot fail because the filter above kept only calls whose single
            // expression argument is a list or map.
            return ((GrListOrMap) configurationsExpression.getExpressionArguments()[0]);
        }

        return null;
    }

    @Nullable
    public GrMethodCallExpression getTaskExpression(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        // Matches statements such as task createDb(...) whose single argument is a call with
        // callee text taskName; the word before that call is not checked.
        return Arrays.stream(parent.getChildren())
                .filter(it -> it instanceof GrApplicationStatement)
                .map(it -> ((GrApplicationStatement) it))
                .filter(it -> it.getArgumentList().getAllArguments().length == 1)
                .map(it -> it.getArgumentList().getAllArguments()[0])
                .filter(it -> it instanceof GrMethodCallExpression)
                .map(it -> ((GrMethodCallExpression) it))
                .filter(it -> taskName.equals(it.getFirstChild().getText()))
                .findFirst().orElse(null);
    }

    public GrClosableBlock getTaskClosableBlock(@NotNull GroovyPsiElement parent, @NotNull String taskName) {
        final GrMethodCallExpression taskExpression = getTaskExpression(parent, taskName);
        // A task declared without a closure yields null rather than an index error.
        if (taskExpression != null && taskExpression.getClosureArguments().length == 1) {
            return taskExpression.getClosureArguments()[0];
        }

        return null;
    }

    @Nullable
    public GrClosableBlock getDbTaskClosableBlock(@NotNull GroovyFileImpl buildGradleFile,
                                                  @NotNull String dbTaskName) {
        // The task must be declared directly inside the configure(coreModule) { } closure; one
        // declared elsewhere is not found.
        final GrClosableBlock coreModuleClosableBlock = getModuleConfigurationClosableBlock(buildGradleFile, "coreModule");
        if (coreModuleClosableBlock == null) {
            return null;
        }

        return getTaskClosableBlock(coreModuleClosableBlock, dbTaskName);
    }

    /**
     * A null block gives an empty map. Assignments with no right side, or whose left side is not a
     * reference expression, are dropped. Keys are the left side's text, and on a repeated key the
     * first assignment wins, so x = 1 followed by x = 2 maps x to 1.
     */
    public Map<String, GrExpression> getAssignments(@Nullable GroovyPsiElement closableBlock) {
        if (closableBlock == null) {
            return Collections.emptyMap();
        }

        return StreamEx.of(closableBlock.getChildren())
                .filter(it -> it instanceof GrAssignmentExpression)
                .map(it -> ((GrAssignmentExpression) it))
                .filter(it -> it.getRValue() != null)
                .mapToEntry(GrAssignmentExpression::getLValue, GrAssignmentExpression::getRValue)
                .filterKeys(it -> it instanceof GrReferenceExpression)
                .mapKeys(PsiElement::getText)
                .toMap((a, b) -> a);
    }

    @Nullable
    public PsiElement getClosingTagStartElement(@NotNull XmlTag xmlTag) {
        // Returns the sibling just before the </ token, which may be whitespace or the last child
        // tag; a self-closing tag has no such token and yields null.
        return Arrays.stream(xmlTag.getChildren())
                .filter(it -> it instanceof XmlToken)
                .map(it -> ((XmlToken) it))
                .filter(it -> XmlTokenType.XML_END_TAG_START.equals(it.getTokenType()))
                .map(PsiElement::getPrevSibling)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public <T extends PsiElement> T getParentOfType(@NotNull PsiElement element, @NotNull Class<T> parentType) {
        // The element itself is never tested. The walk recurses upward and returns the nearest
        // ancestor whose class is parentType or a subtype, or null once the root's missing parent
        // is reached.
        final PsiElement parent = element.getParent();
        if (parent == null) {
            return null;
        }

        if (parentType.isAssignableFrom(parent.getClass())) {
            return (T) parent;
        } else {
            return getParentOfType(parent, parentType);
        }
    }

    @NotNull
    public List<GrVariableDeclaration> getModulesDefinitions(@NotNull GroovyFileImpl buildGradleFile) {
        // Declarations of several variables at once are skipped, and only single top-level
        // declarations whose name ends in Module, such as def coreModule = ..., are kept.
        return Arrays.stream(buildGradleFile.findChildrenByClass(GrVariableDeclaration.class))
                .filter(it -> it.getVariables().length == 1)
                .filter(it -> it.getVariables()[0].getName().endsWith("Module"))
                .collect(Collectors.toList());
    }

    /**
     * Reads the module prefix from a project(':prefix-global') assignment in the settings file.
     */
    @Nullable
    public String parseLegacyModulePrefix(@NotNull GroovyFileImpl settingsGradleFile) {
        // The assignment's left side must be a reference qualified by a call with one literal
        // argument. For project(':app-global').projectDir = ..., the literal ':app-global' is
        // taken with its quotes. When nothing matches, the result is the empty string, which the
        // pattern below rejects.
        final String ppPropName = Arrays.stream(settingsGradleFile.findChildrenByClass(GrAssignmentExpression.class))
                .filter(it -> it.getLValue().getText().contains("-global"))
                .map(GrAssignmentExpression::getLValue)
                .filter(it -> it instanceof GrReferenceExpression)
                .map(it -> ((GrReferenceExpression) it).getQualifierExpression())
                .filter(it -> it instanceof GrMethodCallExpression)
                .map(it -> ((GrMethodCallExpression) it).getArgumentList())
                .filter(it -> it.getAllArguments().length == 1)
                .map(it -> it.getAllArguments()[0])
                .filter(it -> it instanceof GrLiteral)
                .map(PsiElement::getText)
                .findFirst()
                .orElse("");

        // matches() must cover the whole literal, so it needs single quotes, a leading colon and
        // the -global suffix; group 1 keeps the dash-separated prefix, e.g. ':my-app-global' gives
        // my-app, and a double-quoted literal gives null.
        final Pattern pattern = Pattern.compile("':([a-zA-z0-9]+(?:-[a-zA-z0-9]+)*)-global'");
        final Matcher matcher = pattern.matcher(ppPropName);
        final boolean isMatches = matcher.matches();
        if (isMatches) {
            return matcher.group(1);
        }

        return null;
    }
}
