// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall (not in
// kotlin-compiler): a method call: the invoked expression, its arguments and its call reference.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrCallExpression;
import org.jetbrains.plugins.groovy.lang.resolve.api.GroovyCallReference;

public interface GrMethodCall extends GrCallExpression {

    @NotNull
    GrExpression getInvokedExpression();

    @NotNull
    @Override
    GrArgumentList getArgumentList();

    @Nullable
    GroovyCallReference getCallReference();
}
