// Stand-in for IntelliJ's com.intellij.patterns.PsiClassPattern (Java patterns, not in kotlin-compiler): matches classes of the core's Java PSI, e.g. the inheritors of a class.
package com.intellij.patterns;

import com.intellij.psi.PsiClass;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NonNls;

public class PsiClassPattern extends PsiElementPattern<PsiClass, PsiClassPattern> {
    public PsiClassPattern() {
        super(PsiClass.class);
    }

    public PsiClassPattern inheritorOf(boolean strict, @NonNls String className) {
        return with(new PatternCondition<PsiClass>("inheritorOf") {
            @Override
            public boolean accepts(PsiClass psiClass, ProcessingContext context) {
                if (strict && className.equals(psiClass.getQualifiedName())) {
                    return false;
                }
                return InheritanceUtil.isInheritor(psiClass, className);
            }
        });
    }

    public PsiClassPattern withQualifiedName(@NonNls String qname) {
        return with(new PatternCondition<PsiClass>("withQualifiedName") {
            @Override
            public boolean accepts(PsiClass psiClass, ProcessingContext context) {
                return qname.equals(psiClass.getQualifiedName());
            }
        });
    }

    public PsiClassPattern inheritorOf(boolean strict, ElementPattern<? extends PsiClass> pattern) {
        return with(new PatternCondition<PsiClass>("inheritorOf") {
            @Override
            public boolean accepts(PsiClass psiClass, ProcessingContext context) {
                if (!strict && pattern.accepts(psiClass, context)) {
                    return true;
                }
                for (PsiClass superClass : InheritanceUtil.getSuperClasses(psiClass)) {
                    if (pattern.accepts(superClass, context)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public PsiClassPattern withQualifiedName(ElementPattern<String> qname) {
        return with(new PatternCondition<PsiClass>("withQualifiedName") {
            @Override
            public boolean accepts(PsiClass psiClass, ProcessingContext context) {
                return qname.accepts(psiClass.getQualifiedName(), context);
            }
        });
    }
}
