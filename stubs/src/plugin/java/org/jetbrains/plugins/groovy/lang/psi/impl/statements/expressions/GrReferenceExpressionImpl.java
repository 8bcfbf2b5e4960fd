// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.GrReferenceExpressionImpl (not
// in kotlin-compiler): the PSI class of a reference expression, a name with its qualifier if it has one
// (ext.cubaVersion: the qualifier ext, the name cubaVersion). Nothing is resolved.
package org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrReferenceExpression;
import org.jetbrains.plugins.groovy.lang.psi.util.GrStringUtil;

public class GrReferenceExpressionImpl extends GrExpressionImpl implements GrReferenceExpression {

    public GrReferenceExpressionImpl(@NotNull ASTNode node) {
        super(node);
    }

    @Nullable
    @Override
    public GrExpression getQualifierExpression() {
        PsiElement first = getFirstChild();
        return first instanceof GrExpression ? (GrExpression) first : null;
    }

    /** The name after the last dot (or the only one); a quoted name without its quotes. */
    @Nullable
    @Override
    public String getReferenceName() {
        for (ASTNode node = getNode().getLastChildNode(); node != null; node = node.getTreePrev()) {
            if (node.getElementType() == GroovyTokenTypes.DOT) {
                return null;
            }
            if (node.getPsi() instanceof GrExpression) {
                return null;
            }
            if (node.getElementType() == GroovyTokenTypes.STRING || node.getElementType() == GroovyTokenTypes.GSTRING) {
                return GrStringUtil.removeQuotes(node.getText());
            }
            if (!GroovyTokenTypes.WHITE_SPACES.contains(node.getElementType())
                    && !GroovyTokenTypes.COMMENTS.contains(node.getElementType())) {
                return node.getText();
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getReferencedName() {
        return getReferenceName();
    }
}
