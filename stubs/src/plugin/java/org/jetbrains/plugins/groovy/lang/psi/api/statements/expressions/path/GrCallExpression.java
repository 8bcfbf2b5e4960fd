// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrCallExpression (not in
// kotlin-compiler): a call with its argument list, named, expression and closure arguments.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;

public interface GrCallExpression extends GrExpression {

    @Nullable
    GrArgumentList getArgumentList();

    @NotNull
    GrNamedArgument[] getNamedArguments();

    @NotNull
    GrExpression[] getExpressionArguments();

    @NotNull
    GrClosableBlock[] getClosureArguments();
}
