/*
 * Extends Java safe delete so that deleting a class annotated with Spring's @Service can also
 * delete the interface its bean definition resolves to. The result starts from the base Java
 * processor's additional elements. If that interface differs from the class and is not already
 * being deleted, the user is asked, unless running in unit-test mode or with askUser false. On
 * yes, the interface is added together with whatever the shared
 * ServiceInterfaceSafeDeleteProcessor instance adds for it.
 */
package com.telsaria.studio.intellij.safedelete.service;

import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ServiceBeanSafeDeleteProcessor extends JavaSafeDeleteProcessor {

    public boolean handlesElement(PsiElement element) {
        return isServiceBean(element);
    }

    private boolean isServiceBean(PsiElement element) {
        return element instanceof PsiClass && ((PsiClass) element).hasAnnotation("org.springframework.stereotype.Service");
    }


    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {

        // The base result is copied into a new list so entries can be appended; a null result
        // becomes an empty list.
        Collection<PsiElement> additionalElementsToDelete = super.getAdditionalElementsToDelete(element, allElementsToDelete, askUser);
        List<PsiElement> result = additionalElementsToDelete != null ?
                new ArrayList<>(additionalElementsToDelete) :
                new ArrayList<>();

        // Elements that are not service beans get the base result back without the
        // navigational-element resolution applied further down.
        if (!isServiceBean(element)) {
            return result;
        }

        PsiClass serviceBean = (PsiClass) element;
        PsiClass beanDefinition = SpringUtils.getBeanDefinition(serviceBean);

        // If the bean definition is already selected for deletion, nothing is added, which also
        // avoids asking about it a second time.
        if (SafeDeleteUtils.isDeleteCandidate(beanDefinition, allElementsToDelete)) {
            return result;
        }

        PsiClass serviceInterface = beanDefinition;

        // A bean that is its own definition, or whose definition is a class rather than an
        // interface, has no separate interface to offer.
        if (serviceBean.equals(serviceInterface) || !serviceInterface.isInterface()) {
            return SafeDeleteUtils.resolveNavigationalElements(result);
        }

        boolean deleteServiceInterface = ApplicationManager.getApplication().isUnitTestMode() ||
                !askUser ||
                Messages.showYesNoDialog("Also Delete Service Interface?", "Service Removal",
                        Messages.getQuestionIcon()) == Messages.YES;

        if (deleteServiceInterface) {
            // The caller's collection is copied rather than changed, and the interface is added so
            // the interface processor sees it as already deleted.
            ArrayList<PsiElement> nextElementsToDelete = new ArrayList<>(allElementsToDelete);
            nextElementsToDelete.add(serviceInterface);

            result.add(serviceInterface);


            // The interface processor drops implementors already in nextElementsToDelete, so this
            // bean is not offered again; other implementors may trigger a second prompt.
            Collection<PsiElement> serviceInterfaceAdditionalElements =
                    ServiceInterfaceSafeDeleteProcessor.INSTANCE
                            .getAdditionalElementsToDelete(serviceInterface, nextElementsToDelete, askUser);

            result.addAll(serviceInterfaceAdditionalElements);
        }

        return SafeDeleteUtils.resolveNavigationalElements(result);
    }
}
