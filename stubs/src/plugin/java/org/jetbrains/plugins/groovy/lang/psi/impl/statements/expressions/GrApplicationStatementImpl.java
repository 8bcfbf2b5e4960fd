// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrApplicationStatementImpl (not
// in kotlin-compiler): the PSI class of a call without parentheses (command style): the invoked
// expression and its command argument list.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrApplicationStatement;

public class GrApplicationStatementImpl extends GrMethodCallImpl implements GrApplicationStatement {

    public GrApplicationStatementImpl(@NotNull ASTNode node) {
        super(node);
    }
}
