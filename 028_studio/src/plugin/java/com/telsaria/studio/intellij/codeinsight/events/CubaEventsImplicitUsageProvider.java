/*
 * Stops unused warnings for event receiver methods and for their parameters. A parameter is judged
 * by the method that owns its parameter list, and any other element is checked directly. No read
 * or write is ever reported as implicit.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;

public class CubaEventsImplicitUsageProvider implements ImplicitUsageProvider {

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiParameter) {
            PsiElement paramsList = element.getParent();
            if (paramsList instanceof PsiParameterList) {
                PsiElement usageElement = paramsList.getParent();
                if (usageElement instanceof PsiMethod) {
                    return EventsPsiUtils.isEventsReceiverMethod(usageElement);
                }
            }
        }
        // A parameter that is not in a method's parameter list also arrives here and yields false,
        // because it is not a method.
        return EventsPsiUtils.isEventsReceiverMethod(element);
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }
}
