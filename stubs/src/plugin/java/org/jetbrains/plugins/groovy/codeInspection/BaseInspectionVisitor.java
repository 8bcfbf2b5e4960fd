// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.codeInspection.BaseInspectionVisitor
// (not in kotlin-compiler): the visitor of a Groovy inspection. It walks the Groovy PSI (closures
// through visitClosure) and keeps the problems the subclass registers (element, text, fixes, kind)
// for the inspection that runs it.
package org.jetbrains.plugins.groovy.codeInspection;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyRecursiveElementVisitor;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseInspectionVisitor extends GroovyRecursiveElementVisitor {

    /** One registered problem. */
    public static final class Problem {
        public final PsiElement element;
        public final String description;
        public final LocalQuickFix[] fixes;
        public final ProblemHighlightType highlightType;

        Problem(PsiElement element, String description, LocalQuickFix[] fixes, ProblemHighlightType highlightType) {
            this.element = element;
            this.description = description;
            this.fixes = fixes;
            this.highlightType = highlightType;
        }
    }

    private final List<Problem> problems = new ArrayList<>();

    @Override
    public void visitElement(@NotNull PsiElement element) {
        if (element instanceof GrClosableBlock) {
            visitClosure((GrClosableBlock) element);
        } else {
            super.visitElement(element);
        }
    }

    public void visitClosure(@NotNull GrClosableBlock closure) {
        closure.acceptChildren(this);
    }

    protected void registerError(@NotNull PsiElement location, @NotNull String description,
                                 @Nullable LocalQuickFix[] fixes, @NotNull ProblemHighlightType highlightType) {
        problems.add(new Problem(location, description, fixes == null ? new LocalQuickFix[0] : fixes, highlightType));
    }

    protected void registerError(@NotNull PsiElement location, @NotNull String description) {
        registerError(location, description, null, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    /** The problems registered so far, in order. */
    public List<Problem> getProblems() {
        return Collections.unmodifiableList(problems);
    }
}
