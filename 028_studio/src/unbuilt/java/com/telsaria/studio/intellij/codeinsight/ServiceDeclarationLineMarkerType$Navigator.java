/*
 * Handles clicks on a service gutter marker. From an implementation class it jumps to the service
 * interface, and from an interface it opens a chooser of implementing bean classes. The services
 * come from ServiceDeclarationLineMarkerType.getServices for the class that owns the clicked
 * element.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Service;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.ide.util.PsiClassListCellRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.PsiNavigateUtil;

import java.awt.event.MouseEvent;
import java.util.List;

import one.util.streamex.StreamEx;

class ServiceDeclarationLineMarkerType$Navigator extends LineMarkerNavigator {
    public void browse(MouseEvent e, PsiElement element) {
        // Clicks on an element whose parent is not a class do nothing.
        if (!(element.getParent() instanceof PsiClass)) {
            return;
        }

        PsiClass parentElement = (PsiClass) element.getParent();
        List<Service> services = ServiceDeclarationLineMarkerType.getServices(parentElement);

        if (!parentElement.isInterface()) {
            // Only the first service whose bean is this class is used, so a bean under several
            // services always lands on one interface. With no match the click has no effect.
            StreamEx.of(services)
                    .filter(service -> parentElement.isEquivalentTo(service.getBeanClass()))
                    .map(Service::getInterfaceClass)
                    .findFirst()
                    .ifPresent(PsiNavigateUtil::navigate);
            return;
        }

        // Collects the bean class of every service that declares this interface and has one.
        PsiClass[] beans = StreamEx.of(services)
                .filter(s -> s.getInterfaceClass().isEquivalentTo(parentElement))
                .map(Service::getBeanClass)
                .nonNull()
                .toArray(PsiClass[]::new);

        // All collected beans go to the chooser with a class renderer, whether there are none, one
        // or several.
        MyPsiElementListNavigator.openTargets(e, beans,
                "Navigate to service implementation", new PsiClassListCellRenderer());
    }
}
