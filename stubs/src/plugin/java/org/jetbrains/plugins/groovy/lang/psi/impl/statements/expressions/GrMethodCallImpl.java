// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions
// .GrMethodCallImpl (not in kotlin-compiler): what a call with parentheses and one without share: its
// invoked expression, its argument list, the closures after it, and its call reference (the called name
// and the arguments).
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.resolve.api.ExpressionArgument;
import org.jetbrains.plugins.groovy.lang.resolve.api.GroovyCallReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GrMethodCallImpl extends GrExpressionImpl implements GrMethodCall {

    protected GrMethodCallImpl(@NotNull ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public GrExpression getInvokedExpression() {
        return children(GrExpression.class).get(0);
    }

    @NotNull
    @Override
    public GrArgumentList getArgumentList() {
        return children(GrArgumentList.class).get(0);
    }

    @NotNull
    @Override
    public GrNamedArgument[] getNamedArguments() {
        return getArgumentList().getNamedArguments();
    }

    @NotNull
    @Override
    public GrExpression[] getExpressionArguments() {
        return getArgumentList().getExpressionArguments();
    }

    @NotNull
    @Override
    public GrClosableBlock[] getClosureArguments() {
        return children(GrClosableBlock.class).toArray(new GrClosableBlock[0]);
    }

    /**
     * The called name (of a reference as the invoked expression, else its text); the arguments are the
     * named ones as one map argument first, then each expression and closure argument.
     */
    @Nullable
    @Override
    public GroovyCallReference getCallReference() {
        return new GroovyCallReference() {
            @NotNull
            @Override
            public String getMethodName() {
                GrExpression invoked = getInvokedExpression();
                String name = invoked instanceof GrReferenceExpression ? ((GrReferenceExpression) invoked).getReferenceName() : null;
                return name != null ? name : invoked.getText();
            }

            @NotNull
            @Override
            public List<?> getArguments() {
                List<Object> arguments = new ArrayList<>();
                if (getNamedArguments().length > 0) {
                    arguments.add(Arrays.asList(getNamedArguments()));
                }
                for (GrExpression argument : getExpressionArguments()) {
                    arguments.add(new ExpressionArgument(argument));
                }
                for (GrClosableBlock closure : getClosureArguments()) {
                    arguments.add(new ExpressionArgument(closure));
                }
                return arguments;
            }
        };
    }
}
