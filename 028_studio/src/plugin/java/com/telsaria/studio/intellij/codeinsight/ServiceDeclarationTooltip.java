/*
 * Builds the hover text for a service line marker. It uses the same service lookup and
 * interface-or-bean split as the navigator, returning null for elements not directly inside a
 * class.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Service;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import java.util.List;

import one.util.streamex.StreamEx;

class ServiceDeclarationTooltip implements Function<PsiElement, String> {
    @Override
    public String fun(PsiElement element) {
        if (element.getParent() instanceof PsiClass) {
            PsiClass pc = (PsiClass) element.getParent();
            List<Service> services = ServiceDeclarationLineMarkerType.getServices(pc);
            if (pc.isInterface()) {
                // distinct works on Service objects, not bean classes, so the count can differ
                // from the number of targets the navigator lists.
                long count = StreamEx.of(services)
                        .filter(service -> service.getInterfaceClass().isEquivalentTo(pc))
                        .filter(service -> service.getBeanClass() != null)
                        .distinct()
                        .count();
                // For example, a count of 2 produces the text "Service has 2 implementations".
                return (count > 0) ? String.format("Service has %s implementations", count) : "Service has no any implementation";
            } else {
                return "Navigate to service interface";
            }
        }
        // A null result means the marker shows no tooltip text.
        return null;
    }
}
