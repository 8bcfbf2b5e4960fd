// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments
// .GrArgumentListImpl (not in kotlin-compiler): a call's arguments, in parentheses (or none before a
// closure): named and expression arguments. A deleted argument takes its comma with it; an added one is
// separated by a comma from the arguments beside it, and a named argument is added after the named ones
// (before the others).
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.arguments;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl;

public class GrArgumentListImpl extends GroovyPsiElementImpl implements GrArgumentList {

    public GrArgumentListImpl(@NotNull ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public GroovyPsiElement[] getAllArguments() {
        return children(GroovyPsiElement.class).stream()
                .filter(child -> child instanceof GrNamedArgument || child instanceof GrExpression)
                .toArray(GroovyPsiElement[]::new);
    }

    @NotNull
    @Override
    public GrNamedArgument[] getNamedArguments() {
        return children(GrNamedArgument.class).toArray(new GrNamedArgument[0]);
    }

    @NotNull
    @Override
    public GrExpression[] getExpressionArguments() {
        return children(GrExpression.class).toArray(new GrExpression[0]);
    }

    @Nullable
    @Override
    public PsiElement getRightParen() {
        return leaf(GroovyTokenTypes.RPAREN);
    }

    @NotNull
    @Override
    public GrNamedArgument addNamedArgument(@NotNull GrNamedArgument namedArgument) {
        GrNamedArgument[] named = getNamedArguments();
        GroovyPsiElement[] all = getAllArguments();
        ASTNode node = getNode();
        if (named.length > 0) {
            return (GrNamedArgument) addAfter(namedArgument, named[named.length - 1]);
        }
        if (all.length > 0) {
            return (GrNamedArgument) addBefore(namedArgument, all[0]);
        }
        if (node.findChildByType(GroovyTokenTypes.LPAREN) == null && !(this instanceof GrCommandArgumentListImpl)) {
            // an empty list before a closure gets its parentheses
            node.addChild(ASTFactory.leaf(GroovyTokenTypes.LPAREN, "("), node.getFirstChildNode());
            node.addChild(ASTFactory.leaf(GroovyTokenTypes.RPAREN, ")"), null);
        }
        ASTNode rightParen = node.findChildByType(GroovyTokenTypes.RPAREN);
        PsiElement added = rightParen == null ? add(namedArgument) : addBefore(namedArgument, rightParen.getPsi());
        return (GrNamedArgument) added;
    }

    /** An added argument is separated by a comma from each argument beside it that has none. */
    @Override
    public ASTNode addInternal(ASTNode first, ASTNode last, ASTNode anchor, Boolean before) {
        ASTNode added = super.addInternal(first, last, anchor, before);
        if (isArgument(first) && isArgument(skipSpaces(first.getTreePrev(), false))) {
            getNode().addChild(ASTFactory.leaf(GroovyTokenTypes.COMMA, ","), first);
            getNode().addChild(ASTFactory.whitespace(" "), first);
        }
        ASTNode next = first.getTreeNext();
        if (isArgument(first) && isArgument(skipSpaces(next, true))) {
            getNode().addChild(ASTFactory.leaf(GroovyTokenTypes.COMMA, ","), next);
            getNode().addChild(ASTFactory.whitespace(" "), next);
        }
        return added;
    }

    private static boolean isArgument(ASTNode node) {
        return node != null && (node.getPsi() instanceof GrNamedArgument || node.getPsi() instanceof GrExpression);
    }

    /** An argument goes with the comma after it (or, the last one, the comma before it). */
    @Override
    public void deleteChildInternal(@NotNull ASTNode child) {
        if (!deleteWithComma(getNode(), child)) {
            super.deleteChildInternal(child);
        }
    }

    /**
     * Removes the argument (or list entry) with the comma after it and the spaces after that, or with the
     * comma before it; false, removing nothing, when the child is no argument or has no comma beside it.
     */
    public static boolean deleteWithComma(ASTNode parent, ASTNode child) {
        if (!(child.getPsi() instanceof GrNamedArgument || child.getPsi() instanceof GrExpression)) {
            return false;
        }
        ASTNode after = skipSpaces(child.getTreeNext(), true);
        if (after != null && after.getElementType() == GroovyTokenTypes.COMMA) {
            parent.removeRange(child, skipSpaces(after.getTreeNext(), true));
            return true;
        }
        ASTNode before = skipSpaces(child.getTreePrev(), false);
        if (before != null && before.getElementType() == GroovyTokenTypes.COMMA) {
            parent.removeRange(before, child.getTreeNext());
            return true;
        }
        return false;
    }

    /** The first node from this one on (forward or back) that is no space or line break. */
    public static ASTNode skipSpaces(ASTNode node, boolean forward) {
        while (node != null && GroovyTokenTypes.WHITE_SPACES.contains(node.getElementType())) {
            node = forward ? node.getTreeNext() : node.getTreePrev();
        }
        return node;
    }
}
