/*
 * Builds the tooltip for the same service marker, using the same owner-class rule and the same
 * service list as the navigator.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Service;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import java.util.List;

import one.util.streamex.StreamEx;

class ServiceDeclarationLineMarkerType$Tooltip implements Function<PsiElement, String> {
    @Override
    public String fun(PsiElement element) {
        if (!(element.getParent() instanceof PsiClass)) {
            // Null means no tooltip when the element's parent is not a class.
            return null;
        }

        PsiClass parentElement = (PsiClass) element.getParent();
        List<Service> services = ServiceDeclarationLineMarkerType.getServices(parentElement);

        if (!parentElement.isInterface()) {
            // Any non-interface class gets fixed text, without checking whether a matching service
            // exists.
            return "Navigate to service interface";
        }

        // Counts only services with this interface and a non-null bean class, the same set the
        // navigator lists. Two such services give "Service has 2 implementations", and zero gives
        // the no-implementation text.
        long count = StreamEx.of(services)
                .filter(s -> s.getInterfaceClass().isEquivalentTo(parentElement))
                .filter(s -> s.getBeanClass() != null)
                .count();

        return count > 0
                ? String.format("Service has %s implementations", count)
                : "Service has no any implementation";
    }
}
