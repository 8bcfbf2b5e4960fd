/*
 * Collects edits that move a Groovy build script's deploy configuration off the tomcat directory
 * without changing the tree during the walk. Old-to-new expression pairs go into the caller's
 * toReplace map, and expressions to remove go into toDelete. The caller applies both after accept
 * returns. Because the edits are only collected, the recursive walk never visits nodes it has
 * already altered.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.pm.ProjectParseHelper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

class MigrateBuildGradleVisitor extends GroovyRecursiveElementVisitor {

    private final GroovyPsiElementFactory groovyPsiElementFactory;
    /**
     * Owned by the caller. Keys are nodes already in the tree; values are new nodes built by the
     * factory and not yet attached.
     */
    private final Map<GrExpression, GrExpression> toReplace;
    private final List<GrExpression> toDelete;

    MigrateBuildGradleVisitor(GroovyPsiElementFactory groovyPsiElementFactory,
                              Map<GrExpression, GrExpression> toReplace, List<GrExpression> toDelete) {
        this.groovyPsiElementFactory = groovyPsiElementFactory;
        this.toReplace = toReplace;
        this.toDelete = toDelete;
    }

    @Override
    public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpr) {
        super.visitMethodCallExpression(methodCallExpr);
        if (methodCallExpr.getFirstChild() instanceof GrReferenceExpression) {
            String methodName = ((GrReferenceExpression) (methodCallExpr.getFirstChild())).getReferenceName();

            if ("cleanConf".equals(methodName) && methodCallExpr.getText().contains("cuba.tomcat.dir")) {
                // Builds a replacement Delete task for the conf directory. The path keeps "-core"
                // only when the old call's text contains "-core". A core module's call yields
                // .../${modulePrefix}-core/conf; any other yields .../${modulePrefix}/conf.
                String text = "cleanConf(description: 'Cleans up conf directory', type: Delete) {\n" +
                        "    delete \"$cuba.appHome/${modulePrefix}" + (methodCallExpr.getText().contains("-core") ? "-core" : "") + "/conf\"\n" +
                        "}";

                // The call's context is passed so the new expression is created in the same scope
                // as the node it replaces.
                GrExpression add = groovyPsiElementFactory.createExpressionFromText(text, methodCallExpr.getContext());
                toReplace.put(methodCallExpr, add);
            }

            if ("deployConf".equals(methodName) && methodCallExpr.getClosureArguments().length == 1
                    && methodCallExpr.getText().contains("cuba.tomcat.dir")) {
                GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];

                // Only the into statement inside the closure is swapped; the rest of the
                // deployConf body stays as written. A closure without into gets no edit.
                GrApplicationStatement into = ProjectParseHelper.getApplicationStatement(closableBlock, "into");
                if (into != null) {
                    GrExpression newInto = groovyPsiElementFactory.createExpressionFromText("into \"$cuba.appHome/${modulePrefix}/conf\"", closableBlock);
                    toReplace.put(into, newInto);
                }
            }

            if ("tomcat".equals(methodName) && methodCallExpr.getClosureArguments().length == 1) {
                GrClosableBlock closableBlock = methodCallExpr.getClosureArguments()[0];

                // The dir assignment is queued for deletion whatever its value, unlike the check
                // visitor, which accepts the project-root deploy path.
                GrAssignmentExpression assignment = ProjectParseHelper.getMethodCallClosureParamExpression(closableBlock, "dir");
                if (assignment != null) {
                    toDelete.add(assignment);
                }

                // When the closure takes no parameters and dir is its only assignment, the whole
                // tomcat call is queued as well. Both the call and its inner assignment then end
                // up in toDelete.
                if (closableBlock.getParameterList().isEmpty()) {
                    Map<?, ?> assignments = ProjectParseHelper.getAssignments(closableBlock);

                    if (assignments.size() == 1 && assignments.containsKey("dir")) {
                        toDelete.add(methodCallExpr);
                    }
                }
            }
        }
    }
}
