// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks.GrClosableBlockImpl (not in
// kotlin-compiler): the PSI class of a closure, { [parameters ->] statements }: its braces, its parameter
// list (empty when it declares none) and its statements.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.blocks;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.params.GrParameterList;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrExpressionImpl;

public class GrClosableBlockImpl extends GrExpressionImpl implements GrClosableBlock {

    public GrClosableBlockImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public PsiElement getLBrace() {
        return leaf(GroovyTokenTypes.LBRACE);
    }

    @Nullable
    @Override
    public PsiElement getRBrace() {
        ASTNode last = getNode().getLastChildNode();
        return last != null && last.getElementType() == GroovyTokenTypes.RBRACE ? last.getPsi() : null;
    }

    @NotNull
    @Override
    public GrParameterList getParameterList() {
        return children(GrParameterList.class).get(0);
    }
}
