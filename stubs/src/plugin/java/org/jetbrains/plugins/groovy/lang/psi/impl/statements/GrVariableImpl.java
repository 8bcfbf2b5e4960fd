// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.GrVariableImpl
// (not in kotlin-compiler): a declared variable, name [= initializer], whose name and initializer the
// plug-in reads and sets.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrVariableImpl extends GroovyPsiElementImpl implements GrVariable {

    public GrVariableImpl(@NotNull ASTNode node) {
        super(node);
    }

    /** The name's token: the last name before '=' (a typed parameter's first one is its type). */
    private ASTNode nameNode() {
        ASTNode name = null;
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (child.getElementType() == GroovyTokenTypes.ASSIGN) {
                break;
            }
            if (child.getElementType() == GroovyTokenTypes.IDENTIFIER) {
                name = child;
            }
        }
        return name;
    }

    @NotNull
    @Override
    public String getName() {
        ASTNode name = nameNode();
        return name == null ? "" : name.getText();
    }

    @Override
    public PsiElement setName(@NotNull String name) {
        getNode().replaceChild(nameNode(), ASTFactory.leaf(GroovyTokenTypes.IDENTIFIER, name));
        return this;
    }

    @Nullable
    @Override
    public GrExpression getInitializerGroovy() {
        return children(GrExpression.class).stream().findFirst().orElse(null);
    }

    /** Replaces the initializer, or adds " = initializer" after the name; null removes it with its '='. */
    @Override
    public void setInitializerGroovy(@Nullable GrExpression initializer) {
        GrExpression current = getInitializerGroovy();
        ASTNode assign = getNode().findChildByType(GroovyTokenTypes.ASSIGN);
        if (initializer == null) {
            if (assign != null) {
                getNode().removeRange(assign.getTreePrev() != nameNode() ? assign.getTreePrev() : assign, null);
            }
        } else if (current != null) {
            current.replace(initializer);
        } else {
            getNode().addChild(ASTFactory.whitespace(" "), null);
            getNode().addChild(ASTFactory.leaf(GroovyTokenTypes.ASSIGN, "="), null);
            getNode().addChild(ASTFactory.whitespace(" "), null);
            add(initializer);
        }
    }
}
