// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument (not in
// kotlin-compiler): a named argument of a call, label: expression.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrNamedArgument extends GroovyPsiElement {

    @Nullable
    GrArgumentLabel getLabel();

    @Nullable
    String getLabelName();

    @Nullable
    GrExpression getExpression();
}
