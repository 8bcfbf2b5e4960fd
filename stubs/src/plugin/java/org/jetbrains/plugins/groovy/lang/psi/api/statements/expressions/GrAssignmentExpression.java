// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression (not in
// kotlin-compiler): an assignment, e.g. url = 'x', with its left and right sides.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GrAssignmentExpression extends GrExpression {

    @NotNull
    GrExpression getLValue();

    @Nullable
    GrExpression getRValue();
}
