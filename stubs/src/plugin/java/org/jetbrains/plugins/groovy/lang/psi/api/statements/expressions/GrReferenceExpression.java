// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression (not in
// kotlin-compiler): a (possibly qualified) name, e.g. ext.cubaVersion.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions;

import org.jetbrains.annotations.Nullable;

public interface GrReferenceExpression extends GrExpression {

    @Nullable
    GrExpression getQualifierExpression();

    @Nullable
    String getReferenceName();

    @Nullable
    String getReferencedName();
}
