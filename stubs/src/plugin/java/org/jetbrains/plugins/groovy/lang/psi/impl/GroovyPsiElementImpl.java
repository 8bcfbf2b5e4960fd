// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.impl.GroovyPsiElementImpl (not
// in kotlin-compiler): the base of the host's Groovy PSI, on the core's ASTWrapperPsiElement (its edits
// are the core's tree edits). In a script or block, a statement added next to another on its line is put
// on a line of its own, and a deleted statement takes its line with it: the indent before it and one line
// break.
package org.jetbrains.plugins.groovy.lang.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrStatement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;

import java.util.ArrayList;
import java.util.List;

public class GroovyPsiElementImpl extends ASTWrapperPsiElement implements GroovyPsiElement {

    public GroovyPsiElementImpl(@NotNull ASTNode node) {
        super(node);
    }

    /** A statement the host's parser does not model further (an if statement). */
    public static class Statement extends GroovyPsiElementImpl implements GrStatement {
        public Statement(@NotNull ASTNode node) {
            super(node);
        }
    }

    /** The PSI children of this element that are of the class, in order. */
    protected <T> List<T> children(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
        }
        return found;
    }

    /** Whether the element holds statements: a script, a closure or an if statement's block. */
    public static boolean isStatementOwner(PsiElement element) {
        return element instanceof PsiFile || element instanceof GrClosableBlock
                || element != null && element.getNode().getElementType() == GroovyElementTypes.OPEN_BLOCK;
    }

    @Override
    public ASTNode addInternal(ASTNode first, ASTNode last, ASTNode anchor, Boolean before) {
        ASTNode added = super.addInternal(first, last, anchor, before);
        if (isStatementOwner(this)) {
            separateStatement(first.getPsi());
        }
        return added;
    }

    /** Puts a line break between the statement added to a script or block and a statement beside it on its line. */
    public static void separateStatement(PsiElement added) {
        if (!(added instanceof GrStatement) || !isStatementOwner(added.getParent())) {
            return;
        }
        ASTNode owner = added.getParent().getNode();
        ASTNode node = added.getNode();
        ASTNode previous = node.getTreePrev();
        while (previous != null && previous.getElementType() == TokenType.WHITE_SPACE) {
            previous = previous.getTreePrev();
        }
        if (previous != null && previous.getPsi() instanceof GrStatement) {
            owner.addChild(ASTFactory.leaf(GroovyElementTypes.NL, "\n"), node);
        }
        ASTNode next = node.getTreeNext();
        while (next != null && next.getElementType() == TokenType.WHITE_SPACE) {
            next = next.getTreeNext();
        }
        if (next != null && next.getPsi() instanceof GrStatement) {
            owner.addChild(ASTFactory.leaf(GroovyElementTypes.NL, "\n"), node.getTreeNext());
        }
    }

    @Override
    public void delete() {
        PsiElement parent = getParent();
        if (this instanceof GrStatement && isStatementOwner(parent)) {
            removeLineOf(parent.getNode(), getNode());
        }
        super.delete();
    }

    /** Removes the indent before the statement and the line break before it (else the one after it). */
    private static void removeLineOf(ASTNode parent, ASTNode statement) {
        ASTNode previous = statement.getTreePrev();
        ASTNode indent = null;
        if (previous != null && previous.getElementType() == TokenType.WHITE_SPACE) {
            indent = previous;
            previous = previous.getTreePrev();
        }
        if (previous != null && previous.getElementType() == GroovyElementTypes.NL) {
            if (indent != null) {
                parent.removeChild(indent);
            }
            removeLineBreak(parent, previous);
            return;
        }
        ASTNode next = statement.getTreeNext();
        if (next != null && next.getElementType() == TokenType.WHITE_SPACE) {
            next = next.getTreeNext();
        }
        if (next != null && next.getElementType() == GroovyElementTypes.NL) {
            removeLineBreak(parent, next);
        }
    }

    /** Removes one line break of the leaf ("\n", "\r\n" or "\r"). */
    private static void removeLineBreak(ASTNode parent, ASTNode lineBreaks) {
        String text = lineBreaks.getText();
        int length = text.startsWith("\r\n") ? 2 : 1;
        if (text.length() <= length) {
            parent.removeChild(lineBreaks);
        } else {
            parent.replaceChild(lineBreaks, ASTFactory.leaf(GroovyElementTypes.NL, text.substring(length)));
        }
    }

    /** The leaf child of the type, or null. */
    protected PsiElement leaf(IElementType type) {
        ASTNode node = getNode().findChildByType(type);
        return node == null ? null : node.getPsi();
    }
}
