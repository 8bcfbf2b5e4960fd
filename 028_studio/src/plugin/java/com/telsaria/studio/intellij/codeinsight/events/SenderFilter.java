package com.telsaria.studio.intellij.codeinsight.events;

import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/*
    Predicate to filter event classes' usages by the calls of the publish methods (the event senders)
 */
public class SenderFilter implements Predicate<Usage> {
    private final List<PsiMethod> publishMethods;

    public SenderFilter(PsiMethod... publishMethods) {
        this.publishMethods = Arrays.asList(publishMethods);
    }

    /**
     * A usage counts when it stands in the arguments of a call that resolves to one of the publish
     * methods, as in events.publish(new OrderEvent(this)).
     */
    @Override
    public boolean test(Usage usage) {
        PsiElement element = ((UsageInfo2UsageAdapter) usage).getElement();
        PsiExpressionList arguments = PsiTreeUtil.getParentOfType(element, PsiExpressionList.class);
        while (arguments != null) {
            if (arguments.getParent() instanceof PsiCallExpression
                    && publishMethods.contains(((PsiCallExpression) arguments.getParent()).resolveMethod())) {
                return true;
            }
            arguments = PsiTreeUtil.getParentOfType(arguments, PsiExpressionList.class);
        }
        return false;
    }
}
