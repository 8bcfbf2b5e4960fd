/*
 * Handles a click on a service line marker. From an interface it offers the implementing bean
 * classes. From a bean class it jumps to the service interface. Both directions read the same
 * service list for the class.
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

class ServiceDeclarationNavigator extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        // Elements whose parent is not a class do nothing.
        if (element.getParent() instanceof PsiClass) {
            PsiClass pc = (PsiClass) element.getParent();
            List<Service> services = ServiceDeclarationLineMarkerType.getServices(pc);
            if (pc.isInterface()) {
                // Services without a bean class are dropped, and repeated bean classes appear once
                // in the popup.
                PsiClass[] beanClasses = StreamEx.of(services)
                        .filter(service -> service.getInterfaceClass().isEquivalentTo(pc))
                        .map(Service::getBeanClass)
                        .nonNull()
                        .distinct()
                        .toArray(PsiClass[]::new);
                MyPsiElementListNavigator.openTargets(
                        e,
                        beanClasses,
                        "Navigate to service implementation",
                        new PsiClassListCellRenderer()
                );
            } else {
                // When several services share this bean class, only the first service's interface
                // is opened, and no match means no navigation.
                StreamEx.of(services)
                        .filter(service -> pc.isEquivalentTo(service.getBeanClass()))
                        .map(Service::getInterfaceClass)
                        .findFirst()
                        .ifPresent(PsiNavigateUtil::navigate);
            }
        }
    }
}
