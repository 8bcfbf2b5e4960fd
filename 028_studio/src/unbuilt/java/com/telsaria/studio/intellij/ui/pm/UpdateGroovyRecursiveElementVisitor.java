/*
 * Build script visitor, declared as a package-level class. During one walk of a Gradle script it
 * records expression replacements and deletions in a map and a list owned by the caller, who
 * applies them afterwards. It edits webArchive and deploy calls inside the given web-toolkit block
 * directly during the walk.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

/**
 * The toReplace and toDelete collections are shared with the caller. The visitor only adds to
 * them, and applying the entries is left to the caller.
 */
class UpdateGroovyRecursiveElementVisitor extends GroovyRecursiveElementVisitor {
    private Project project;
    private final GroovyPsiElementFactory groovyPsiElementFactory;
    private final Map<GrExpression, GrExpression> toReplace;
    private final List<GrMethodCallExpression> toDelete;
    private final ProjectParseHelper projectParseHelper;
    /**
     * May be null. Then no enclosing closure compares equal with a non-null check, so the
     * webArchive and deploy rules never run.
     */
    private final GrClosableBlock webToolkitConfigureBlock;

    public UpdateGroovyRecursiveElementVisitor(Project project, GroovyPsiElementFactory groovyPsiElementFactory,
                                               Map<GrExpression, GrExpression> toReplace,
                                               List<GrMethodCallExpression> toDelete,
                                               ProjectParseHelper projectParseHelper,
                                               GrClosableBlock webToolkitConfigureBlock) {
        this.project = project;
        this.groovyPsiElementFactory = groovyPsiElementFactory;
        this.toReplace = toReplace;
        this.toDelete = toDelete;
        this.projectParseHelper = projectParseHelper;
        this.webToolkitConfigureBlock = webToolkitConfigureBlock;
    }

    @Override
    public void visitVariable(@NotNull GrVariable variable) {
        String varName = variable.getName();
        DbProperties dbProperties = StudioProject.getInstance(project).getMainDbProperties();
        // Only a variable named with the Postgres id is changed, and only when the main database
        // is Postgres. Its initializer is queued to be replaced with the driver coordinate
        // literal. The override does not call super, so the declaration's children are not
        // visited.
        if (DbType.POSTGRES.getId().equals(varName) && dbProperties.getType() == DbType.POSTGRES) {
            // The grandparent is the file only for a declaration at the top level of the script.
            if (!(variable.getParent().getParent() instanceof GroovyFile)) {
                return; //skip local variable
            }
            GrExpression srcExpr = variable.getInitializerGroovy();
            GrLiteral literal = groovyPsiElementFactory.createLiteralFromValue("org.postgresql:postgresql:42.2.5");
            toReplace.put(srcExpr, literal);
        }
    }

    @Override
    public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpr) {
        // Nested calls are visited before this call's own rules are checked.
        super.visitMethodCallExpression(methodCallExpr);

        if (methodCallExpr.getFirstChild() instanceof GrReferenceExpression) {
            GrReferenceExpression referenceExpression = (GrReferenceExpression) methodCallExpr.getFirstChild();
            String referenceName = referenceExpression.getReferenceName();
            if ("provided".equals(referenceName)) {
                // For example, provided('x:y:1') is queued to become compileOnly('x:y:1'), reusing
                // the argument list text unchanged.
                String text = "compileOnly" + methodCallExpr.getArgumentList().getText();
                GrExpression newExpr = groovyPsiElementFactory.createExpressionFromText(text, methodCallExpr.getParent());
                toReplace.put(methodCallExpr, newExpr);
            }

            // A call is queued for deletion only when its single named argument is plugin with
            // exact text 'idea'.
            if ("apply".equals(referenceName)
                    && methodCallExpr.getArgumentList().getNamedArguments().length == 1) {
                GrNamedArgument argument = methodCallExpr.getArgumentList().getNamedArguments()[0];
                if ("plugin".equals(argument.getLabelName())
                        && argument.getExpression() != null
                        && "'idea'".equals(argument.getExpression().getText())) {
                    toDelete.add(methodCallExpr);
                }
            }

            if ("webArchive".equals(referenceName)) {
                GrClosableBlock parentClosable = projectParseHelper.getParentOfType(methodCallExpr, GrClosableBlock.class);
                // The nearest enclosing closure must be the web-toolkit block itself; the same
                // call in other blocks is untouched. The first type argument becomes Jar, and a
                // classifier assignment in a single closure argument becomes 'client'.
                if (parentClosable != null && parentClosable == webToolkitConfigureBlock) {
                    StreamEx.of(methodCallExpr.getArgumentList().getNamedArguments())
                            .filter(namedArg -> "type".equals(namedArg.getLabelName()))
                            .map(GrNamedArgument::getExpression)
                            .findFirst()
                            .ifPresent(argumentExpr -> {
                                //type: Jar
                                GrExpression jarReferenceExpr = groovyPsiElementFactory.
                                        createExpressionFromText("Jar", argumentExpr.getParent());
                                argumentExpr.replaceWithExpression(jarReferenceExpr, false);
                            });
                    if (methodCallExpr.getClosureArguments().length == 1) {
                        GrClosableBlock webArchiveClosable = methodCallExpr.getClosureArguments()[0];
                        Map<String, GrExpression> closureAssignments = projectParseHelper.getAssignments(webArchiveClosable);
                        if (closureAssignments.containsKey("classifier")) {
                            GrExpression classifierExpr = closureAssignments.get("classifier");
                            //classifier: 'client'
                            GrExpression clientClassifierExpr = groovyPsiElementFactory.
                                    createExpressionFromText("'client'", webArchiveClosable);
                            classifierExpr.replaceWithExpression(clientClassifierExpr, false);
                        }
                    }
                }
            }

            if ("deploy".equals(referenceName)) {
                GrClosableBlock parentClosable = projectParseHelper.getParentOfType(methodCallExpr, GrClosableBlock.class);
                // Within the web-toolkit block, the first dependsOn value is swapped for
                // webArchive in place.
                if (parentClosable != null && parentClosable == webToolkitConfigureBlock) {
                    GrArgumentList deployArgumentList = methodCallExpr.getArgumentList();

                    StreamEx.of(deployArgumentList.getNamedArguments())
                            .filter(namedArg -> "dependsOn".equals(namedArg.getLabelName()))
                            .map(GrNamedArgument::getExpression)
                            .findFirst()
                            .ifPresent(argumentExpr -> {
                                //dependsOn webArchive
                                GrExpression webArchiveExpression = groovyPsiElementFactory.createExpressionFromText("webArchive", argumentExpr.getParent());
                                argumentExpr.replaceWithExpression(webArchiveExpression, false);
                            });

                    //type: Copy
                    GrExpression copyExpression = groovyPsiElementFactory.createExpressionFromText("Copy", deployArgumentList);
                    GrNamedArgument typeNamedArg = groovyPsiElementFactory.createNamedArgument("type", copyExpression);
                    // type: Copy is appended to the deploy call's named arguments.
                    deployArgumentList.addNamedArgument(typeNamedArg);

                    if (methodCallExpr.getClosureArguments().length == 1) {
                        GrClosableBlock deployArchiveClosable = methodCallExpr.getClosureArguments()[0];
                        // A single closure argument is replaced by one that copies webArchive into
                        // the Tomcat lib path. The $ parts stay literal text for Groovy to
                        // interpolate.
                        deployArchiveClosable.replace(groovyPsiElementFactory.createClosureFromText(
                                "{\n" +
                                        "    from webArchive\n" +
                                        "    into \"$cuba.tomcat.dir/webapps/${modulePrefix}/WEB-INF/lib\"\n" +
                                        "}", deployArchiveClosable.getParent()));
                    }
                }
            }
        }
    }
}
