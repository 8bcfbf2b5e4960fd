/*
 * Walks a Groovy build script's PSI tree and records whether it still holds configuration that the
 * migration rewrites. Each visited method call named cleanConf, deployConf or tomcat can clear a
 * single flag. Once the flag is false it stays false, so after accept finishes it reflects the
 * whole tree. Read the flag only after the walk.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.pm.ProjectParseHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

class CheckBuildGradleVisitor extends GroovyRecursiveElementVisitor {

    /**
     * Starts true, so a script with none of the checked calls counts as migrated. The visits below
     * only ever AND it with another condition.
     */
    private boolean isProperlyMigratedProject = true;

    public boolean isProperlyMigratedProject() {
        return isProperlyMigratedProject;
    }

    @Override
    public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpr) {
        // Recursing first means nested calls are checked before this one. The order does not
        // change the result, since the flag only accumulates.
        super.visitMethodCallExpression(methodCallExpr);
        if (methodCallExpr.getFirstChild() instanceof GrReferenceExpression) {
            String methodName = ((GrReferenceExpression) (methodCallExpr.getFirstChild())).getReferenceName();

            if ("cleanConf".equals(methodName)) {
                // Matches on the call's raw source text. Any occurrence of the tomcat-dir property
                // string inside the call, wherever it sits, marks the project as not migrated.
                isProperlyMigratedProject = isProperlyMigratedProject && !(methodCallExpr.getText().contains("cuba.tomcat.dir"));
            }

            if ("deployConf".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {
                isProperlyMigratedProject = isProperlyMigratedProject && !(methodCallExpr.getText().contains("cuba.tomcat.dir"));
            }

            if ("tomcat".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {
                GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];

                GrAssignmentExpression assignment = ProjectParseHelper.getMethodCallClosureParamExpression(closableBlock, "dir");
                // Passes when the tomcat closure has no dir assignment, or when its right side is
                // exactly the text "$project.rootDir/deploy/tomcat". textMatches compares source
                // text, so an equivalent value written with different quoting or spacing fails.
                boolean tomcatDirOk = assignment == null
                        || assignment.getRValue() != null && assignment.getRValue().textMatches("\"$project.rootDir/deploy/tomcat\"");
                isProperlyMigratedProject = isProperlyMigratedProject && tomcatDirOk;
            }
        }
    }
}
