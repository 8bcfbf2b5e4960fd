// Stand-in for the Groovy plug-in's
// org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor (not in kotlin-compiler):
// walks a PSI tree depth-first and hands each Groovy element to the visit method of its kind; every
// visit method by default goes on into the element's children.
package org.jetbrains.plugins.groovy.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrCommandArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;

public class GroovyRecursiveElementVisitor extends PsiElementVisitor {

    @Override
    public void visitElement(@NotNull PsiElement element) {
        // This stub picks the visit method by instanceof in this order, and any other Groovy
        // element, such as an application statement, goes to visitElement(GroovyPsiElement); the
        // plug-in's visitor instead has a visit method for each element kind.
        if (element instanceof GrMethodCallExpression) {
            visitMethodCallExpression((GrMethodCallExpression) element);
        } else if (element instanceof GrLiteral) {
            visitLiteralExpression((GrLiteral) element);
        } else if (element instanceof GrVariable) {
            visitVariable((GrVariable) element);
        } else if (element instanceof GrCommandArgumentList) {
            visitCommandArguments((GrCommandArgumentList) element);
        } else if (element instanceof GroovyPsiElement) {
            visitElement((GroovyPsiElement) element);
        } else {
            element.acceptChildren(this);
        }
    }

    public void visitElement(@NotNull GroovyPsiElement element) {
        element.acceptChildren(this);
    }

    public void visitMethodCallExpression(@NotNull GrMethodCallExpression methodCallExpression) {
        visitElement((GroovyPsiElement) methodCallExpression);
    }

    public void visitLiteralExpression(@NotNull GrLiteral literal) {
        visitElement((GroovyPsiElement) literal);
    }

    public void visitVariable(@NotNull GrVariable variable) {
        visitElement((GroovyPsiElement) variable);
    }

    public void visitCommandArguments(@NotNull GrCommandArgumentList argumentList) {
        visitElement((GroovyPsiElement) argumentList);
    }
}
