/*
 * Walks the Groovy PSI of build.gradle and rewrites particular Gradle constructs, chosen by the
 * called method's name: apply plugin 'groovy', restart, buildWar, cleanConf, deployConf, tomcat
 * and configure. Some edits are made at once on the tree. Others are recorded in the toDelete list
 * and toReplace map, which the caller owns and applies after the walk. Each call's children are
 * visited before the call itself is examined, so nested calls are handled first.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrReferenceExpressionImpl;

/**
 * Overrides only the method-call hook of GroovyRecursiveElementVisitor; all other elements are
 * traversed by the superclass unchanged.
 */
class UpdateGroovyRecursiveElementVisitor extends GroovyRecursiveElementVisitor {

    private final GroovyPsiElementFactory groovyPsiElementFactory;
    /**
     * Queued replacements, keyed by the expression to replace; the caller applies these after
     * deletions.
     */
    private final Map<GrExpression, GrExpression> toReplace;
    /**
     * Queued deletions, applied by the caller after the traversal.
     */
    private final List<GrExpression> toDelete;

    UpdateGroovyRecursiveElementVisitor(GroovyPsiElementFactory groovyPsiElementFactory,
                                        Map<GrExpression, GrExpression> toReplace,
                                        List<GrExpression> toDelete) {
        this.groovyPsiElementFactory = groovyPsiElementFactory;
        this.toReplace = toReplace;
        this.toDelete = toDelete;
    }

    @Override
    public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpr) {
        // Visiting the children first ensures that inner calls are processed before this call is
        // inspected or possibly deleted.
        super.visitMethodCallExpression(methodCallExpr);

        // Only calls whose callee is a reference expression are considered; getReferenceName then
        // gives the simple method name compared below.
        if (!(methodCallExpr.getFirstChild() instanceof GrReferenceExpression)) {
            return;
        }

        String methodName = ((GrReferenceExpression)methodCallExpr.getFirstChild()).getReferenceName();
        if ("apply".equals(methodName) && methodCallExpr.getArgumentList().getNamedArguments().length == 1) {
            GrNamedArgument argument = methodCallExpr.getArgumentList().getNamedArguments()[0];

            // This branch matches only apply with exactly one named argument, plugin: 'groovy', in
            // single quotes; a double-quoted "groovy" does not match.
            if ("plugin".equals(argument.getLabelName()) && argument.getExpression() != null &&
                    "'groovy'".equals(argument.getExpression().getText())) {

                // The sourceSets block is searched among the siblings of the apply call, and the
                // first statement that starts with a sourceSets reference is used.
                Optional<PsiElement> groovyElement = StreamEx.of(methodCallExpr.getParent().getChildren())
                                                                    .filter(group -> group.getFirstChild() instanceof GrReferenceExpressionImpl)
                                                                    .filter(group -> Objects.equals(((GrReferenceExpressionImpl) group.getFirstChild()).getReferenceName(), "sourceSets"))
                                                                    .findFirst();

                if (!groovyElement.isPresent()) {
                    return;
                }

                // The old sourceSets block is replaced at once with a fixed block that sets source
                // and output directories for main and test. The returned element is the one now in
                // the tree and is used for the lookups below.
                PsiElement newGroovyElement = groovyElement.get().replace(groovyPsiElementFactory.createExpressionFromText("sourceSets {\n" +
                        "    main {\n" +
                        "        groovy { srcDirs = [\"src\"] }\n" +
                        "        // new config\n" +
                        "        java.outputDir = new File(project.buildDir, \"classes/main\")\n" +
                        "        groovy.outputDir = new File(project.buildDir, \"classes/main\")\n" +
                        "    }\n" +
                        "    test {\n" +
                        "        groovy { srcDirs = [\"test\"] }\n" +
                        "        // new config\n" +
                        "        java.outputDir = new File(project.buildDir, \"classes/test\")\n" +
                        "        groovy.outputDir = new File(project.buildDir, \"classes/test\")\n" +
                        "    }\n" +
                        "}\n\n"));

                GrExpression classesMainDir = groovyPsiElementFactory.createExpressionFromText("sourceSets.main.output.classesDirs.setFrom(new File(project.buildDir, \"classes/main\"))");
                // The contains check also matches classesDirs, so either an old classesDir
                // assignment or an earlier setFrom line among the block's siblings is replaced. If
                // neither exists, a line break and the new expression are appended as the last
                // children of the new sourceSets element.
                Optional<PsiElement> findSourceSetsMainOutput = Arrays.stream(newGroovyElement.getParent().getChildren())
                        .filter(group -> group.getText().contains("sourceSets.main.output.classesDir"))
                        .findFirst();

                if (findSourceSetsMainOutput.isPresent()) {
                    findSourceSetsMainOutput.ifPresent(psiElement -> psiElement.replace(classesMainDir));
                } else {
                    PsiElement newLine = groovyPsiElementFactory.createLineTerminator(1);
                    newGroovyElement.add(newLine);
                    newGroovyElement.add(classesMainDir);
                }

                GrExpression classesTestDir = groovyPsiElementFactory.createExpressionFromText("sourceSets.test.output.classesDirs.setFrom(new File(project.buildDir, \"classes/test\"))");
                // The test output directory is handled the same way as main.
                Optional<PsiElement> findSourceSetsTestOutput = Arrays.stream(newGroovyElement.getParent().getChildren())
                        .filter(group -> group.getText().contains("sourceSets.test.output.classesDir"))
                        .findFirst();

                if (findSourceSetsTestOutput.isPresent()) {
                    findSourceSetsTestOutput.ifPresent(psiElement -> psiElement.replace(classesTestDir));
                } else {
                    PsiElement newLine = groovyPsiElementFactory.createLineTerminator(1);
                    newGroovyElement.add(newLine);
                    newGroovyElement.add(classesTestDir);
                }
            }
        }

        // For a restart call with one closure, any start.execute call inside its doLast block is
        // queued for deletion. Instead, "restart.finalizedBy start" is inserted directly after the
        // enclosing application statement.
        if ("restart".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {

            GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];
            GrClosableBlock doLast = ProjectParseHelper.getMethodClosableBlock(closableBlock, "doLast");

            // Without a doLast block, nothing in this restart call is changed.
            if (doLast == null) {
                return;
            }

            GrMethodCallExpression startCallExpr = ProjectParseHelper.getMethodCall(doLast, "start.execute", false);
            if (startCallExpr != null) {
                toDelete.add(startCallExpr);
            }

            GrApplicationStatement startClassesApplicationStatement = (GrApplicationStatement) ProjectParseHelper.getParentOfType(methodCallExpr, GrApplicationStatement.class);
            // Without an enclosing statement and its context, there is nowhere to insert the
            // finalizedBy line, so the insertion is skipped.
            if (startClassesApplicationStatement == null || startClassesApplicationStatement.getContext() == null) {
                return;
            }

            GrExpression finallyExpr = groovyPsiElementFactory.createExpressionFromText("restart.finalizedBy start", startClassesApplicationStatement.getContext());
            startClassesApplicationStatement.getContext().addAfter(finallyExpr, startClassesApplicationStatement);
        }

        if ("buildWar".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {

            GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];
            // In buildWar, the appHome assignment inside the closure is queued for deletion.
            GrAssignmentExpression appHomeClause = ProjectParseHelper.getMethodCallClosureParamExpression(closableBlock, "appHome");

            if (appHomeClause != null) {
                toDelete.add(appHomeClause);
            }
        }

        // Every call named cleanConf is queued for replacement, whatever its arguments. The -core
        // suffix is kept when the old text contained "-core"; for example, a core module's delete
        // path becomes "$cuba.appHome/${modulePrefix}-core/conf".
        if ("cleanConf".equals(methodName)) {
            boolean isCoreSource = methodCallExpr.getText().contains("-core");
            String methodCallText = "cleanConf(description: 'Cleans up conf directory', type: Delete) {\n" +
                    "    delete \"$cuba.appHome/${modulePrefix}" + (isCoreSource ? "-core" : "")
                    + "/conf\"\n}";

            GrExpression newChildExpr = groovyPsiElementFactory.createExpressionFromText(methodCallText, methodCallExpr.getContext());
            toReplace.put(methodCallExpr, newChildExpr);
        }

        if ("deployConf".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {

            GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];
            // In deployConf, the existing into statement is queued to be replaced by one that
            // targets the conf directory under cuba.appHome.
            GrApplicationStatement into = ProjectParseHelper.getApplicationStatement(closableBlock, "into");
            if (into != null) {
                GrExpression copyIntoConf = groovyPsiElementFactory.createExpressionFromText("into \"$cuba.appHome/${modulePrefix}/conf\"", closableBlock);
                toReplace.put(into, copyIntoConf);
            }
        }

        if ("tomcat".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {

            GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];
            GrExpression dir = ProjectParseHelper.getMethodCallClosureParamExpression(closableBlock, "dir");

            if (dir != null) {
                // Unlike the queued edits, the dir assignment is deleted immediately, so the
                // emptiness check below already sees the closure without it.
                dir.delete();
            }

            // The whole tomcat call is deleted only when nothing but the braces, an empty
            // parameter list and whitespace remains. For example, tomcat { dir = "x" } disappears,
            // while a closure with other settings is kept.
            if (closableBlock.getParameterList().isEmpty() &&
                    StreamEx.of(closableBlock.getChildren())
                            .allMatch(child -> child == closableBlock.getLBrace()
                                    || child == closableBlock.getRBrace()
                                    || child == closableBlock.getParameterList()
                                    || child instanceof PsiWhiteSpace)) {

                methodCallExpr.delete();
            }
        }

        if ("configure".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {

            String argumentListText = methodCallExpr.getArgumentList().getText();
            // Only a configure call whose argument text names globalModule, coreModule and
            // webModule is changed.
            if (!argumentListText.contains("globalModule") || !argumentListText.contains("coreModule")
                    || !argumentListText.contains("webModule")) {
                return;
            }

            GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];
            GrClosableBlock dependenciesClause = ProjectParseHelper.getMethodClosableBlock(closableBlock, "dependencies");
            if (dependenciesClause == null) {
                return;
            }

            GrExpression testCompileJunit5Api = groovyPsiElementFactory
                    .createExpressionFromText("testCompile('org.junit.jupiter:junit-jupiter-api:5.5.2')");
            GrExpression testCompileJunit5 = groovyPsiElementFactory
                    .createExpressionFromText("testCompile('org.junit.jupiter:junit-jupiter-engine:5.5.2')");
            GrExpression testCompileVintage = groovyPsiElementFactory
                    .createExpressionFromText("testCompile('org.junit.vintage:junit-vintage-engine:5.5.2')");

            // The insertions below leave, before the closing brace, the API, engine and vintage
            // test dependencies, each on its own line. The first line break is added before the
            // brace, then the API line is placed before that break, and each further line goes
            // after the previous one following a fresh break.
            PsiElement rBrace = dependenciesClause.getRBrace();
            PsiElement newLine = dependenciesClause.addBefore(groovyPsiElementFactory.createLineTerminator(1), rBrace);
            PsiElement addedJunit5Api = dependenciesClause.addBefore(testCompileJunit5Api, newLine);
            PsiElement apiLine = dependenciesClause.addAfter(groovyPsiElementFactory.createLineTerminator(1), addedJunit5Api);
            PsiElement addedJunit5 = dependenciesClause.addAfter(testCompileJunit5, apiLine);
            PsiElement engineLine = dependenciesClause.addAfter(groovyPsiElementFactory.createLineTerminator(1), addedJunit5);
            dependenciesClause.addAfter(testCompileVintage, engineLine);

            // A test block calling useJUnitPlatform() is added before the closure's closing brace,
            // with line breaks added before and after it.
            PsiElement rSubprojectsBrace = closableBlock.getRBrace();
            PsiElement testConfig = closableBlock.addBefore(groovyPsiElementFactory
                    .createExpressionFromText("    test {\n" +
                            "        useJUnitPlatform()\n" +
                            "    }"), rSubprojectsBrace);
            closableBlock.addBefore(groovyPsiElementFactory.createLineTerminator(1), rSubprojectsBrace);
            closableBlock.addBefore(groovyPsiElementFactory.createLineTerminator(1), testConfig);
        }
    }
}
