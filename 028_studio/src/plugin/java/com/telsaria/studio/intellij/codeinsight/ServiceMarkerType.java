package com.telsaria.studio.intellij.codeinsight;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.Collection;

/**
 * Gutter marker of an injected field whose class has implementations (a service, a bean, a config):
 * the tooltip names the field's class, the navigation offers its implementations.
 */
public class ServiceMarkerType extends GoToMarkerType {
    public ServiceMarkerType() {
        super("SERVICE_MARKER_TYPE", new ServiceMarkerTypeNavigator());
    }

    static Collection<PsiClass> getImplementations(PsiClass psiClass) {
        return ClassInheritorsSearch.search(psiClass).findAll();
    }
}
