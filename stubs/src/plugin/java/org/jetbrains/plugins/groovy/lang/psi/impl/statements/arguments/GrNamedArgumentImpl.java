// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments
// .GrNamedArgumentImpl (not in kotlin-compiler): a named argument or map entry, label: value.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentLabel;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrNamedArgumentImpl extends GroovyPsiElementImpl implements GrNamedArgument {

    public GrNamedArgumentImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public GrArgumentLabel getLabel() {
        return children(GrArgumentLabel.class).stream().findFirst().orElse(null);
    }

    @Nullable
    @Override
    public String getLabelName() {
        GrArgumentLabel label = getLabel();
        return label == null ? null : label.getName();
    }

    @Nullable
    @Override
    public GrExpression getExpression() {
        return children(GrExpression.class).stream().findFirst().orElse(null);
    }
}
