package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.psi.PsiClass;

import java.util.List;

/**
 * Gutter marker of a service's interface and bean class: the tooltip and the navigation look the
 * class up among the project's services.
 */
public class ServiceDeclarationLineMarkerType extends MarkerType {
    public ServiceDeclarationLineMarkerType() {
        super("SERVICE_DECLARATION",
                new ServiceDeclarationTooltip(),
                new ServiceDeclarationNavigator()
        );
    }

    static List<Service> getServices(PsiClass psiClass) {
        return StudioProject.getInstance(psiClass.getProject()).getServices();
    }
}
