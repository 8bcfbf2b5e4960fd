/*
 * Marks a listener-setter method as implicitly used when a method annotated with the Subscribe
 * annotation receives the same event type. It looks up the annotation class across the whole
 * project scope. It then reads the type argument of the setter's single Consumer parameter and
 * erases its generics. Finally it compares canonical type names with those of every annotated
 * receiver method found in the optimal search scope.
 */
package com.telsaria.studio.intellij.codeinsight.events;

import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class CubaEventListenerSetterImplicitUsageProvider implements ImplicitUsageProvider {

    @Override
    public boolean isImplicitUsage(PsiElement psiElement) {
        if (psiElement instanceof PsiMethod
                && EventsPsiUtils.isEventListenerSetter(psiElement)) {
            PsiClass subscribeAnnotation = JavaPsiFacade.getInstance(psiElement.getProject()).findClass("com.telsaria.cuba.gui.screen.Subscribe",
                    GlobalSearchScope.allScope(psiElement.getProject()));
            // When the annotation class cannot be found in any scope, no subscriber can exist, so
            // the setter is not treated as used.
            if (subscribeAnnotation == null) {
                return false;
            } else {
                // isEventListenerSetter has already required a single parameter of class type
                // Consumer with exactly one class-type argument, which these casts and indexes
                // depend on.
                PsiType listenerEventType = ((PsiClassType) ((PsiMethod) psiElement).getParameterList().getParameters()[0].getType()).getParameters()[0];
                PsiType erased = TypeConversionUtil.erasure(listenerEventType);
                return hasListeners(subscribeAnnotation, CubaScopeUtils.getOptimalSearchScope(psiElement), erased);
            }
        } else {
            return false;
        }
    }

    private boolean hasListeners(PsiClass subscribeAnnotation, GlobalSearchScope allScope, PsiType listenerEventType) {
        // An AtomicBoolean lets the lambda record a match. Returning false from the lambda ends
        // the search at the first receiver whose erased event type has the same canonical text.
        AtomicBoolean result = new AtomicBoolean(false);
        AnnotatedElementsSearch.searchElements(subscribeAnnotation, allScope, PsiMethod.class).forEach(method -> {
            if (EventsPsiUtils.isEventsReceiverMethod(method)) {
                PsiType eventType = TypeConversionUtil.erasure(EventsPsiUtils.getEventType(method));
                if (eventType != null && listenerEventType.getCanonicalText().equals(eventType.getCanonicalText())) {
                    result.set(true);
                    return false;
                }
            }
            return true;
        });
        return result.get();
    }

    @Override
    public boolean isImplicitRead(PsiElement psiElement) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement psiElement) {
        return false;
    }
}
