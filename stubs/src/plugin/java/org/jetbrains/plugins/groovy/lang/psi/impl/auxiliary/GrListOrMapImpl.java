// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.auxiliary.GrListOrMapImpl
// (not in kotlin-compiler): a list [a, b] or map [k: v] literal. A deleted entry takes its comma with it, and an
// added one is separated by a comma from the entries beside it.
package org.jetbrains.plugins.groovy.lang.psi.impl.auxiliary;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.auxiliary.GrListOrMap;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments.GrArgumentListImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrExpressionImpl;

public class GrListOrMapImpl extends GrExpressionImpl implements GrListOrMap {

    public GrListOrMapImpl(@NotNull ASTNode node) {
        super(node);
    }

    /** A list's entries. */
    @NotNull
    @Override
    public GrExpression[] getInitializers() {
        return children(GrExpression.class).toArray(new GrExpression[0]);
    }

    @Nullable
    @Override
    public PsiElement getRBrack() {
        return leaf(GroovyTokenTypes.RBRACK);
    }

    @Override
    public ASTNode addInternal(ASTNode first, ASTNode last, ASTNode anchor, Boolean before) {
        ASTNode added = super.addInternal(first, last, anchor, before);
        if (first.getPsi() instanceof GrExpression) {
            if (isEntry(first.getTreePrev(), false)) {
                getNode().addChild(ASTFactory.leaf(GroovyTokenTypes.COMMA, ","), first);
                getNode().addChild(ASTFactory.whitespace(" "), first);
            }
            ASTNode next = first.getTreeNext();
            if (isEntry(next, true)) {
                getNode().addChild(ASTFactory.leaf(GroovyTokenTypes.COMMA, ","), next);
                getNode().addChild(ASTFactory.whitespace(" "), next);
            }
        }
        return added;
    }

    /** Whether the first node past the spaces from this one on is an entry, with no comma between. */
    private static boolean isEntry(ASTNode node, boolean forward) {
        ASTNode beside = GrArgumentListImpl.skipSpaces(node, forward);
        return beside != null && beside.getPsi() instanceof GrExpression;
    }

    @Override
    public void deleteChildInternal(@NotNull ASTNode child) {
        if (!GrArgumentListImpl.deleteWithComma(getNode(), child)) {
            super.deleteChildInternal(child);
        }
    }
}
