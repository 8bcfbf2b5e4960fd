/*
 * When a line marker is clicked, finds the class that the marked element refers to, collects its
 * implementations and shows them in a popup list for navigation. If no class is referred to, the
 * click does nothing.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;
import java.util.Collection;

/**
 * Navigation handler which opens the implementations of the referred class in a popup.
 */
class ServiceMarkerTypeNavigator extends LineMarkerNavigator {

    @Override
    public void browse(MouseEvent e, PsiElement element) {
        PsiClass psiClass = GoToMarkerType.getReferredClass(element);
        if (psiClass == null) {
            return;
        }

        Collection<PsiClass> implementations = ServiceMarkerType.getImplementations(psiClass);

        // For a class named Foo with two implementations, the header reads "Choose Implementation
        // of Foo (2 found)".
        String header = String.format("<html><body>Choose Implementation of <b>%s</b> (%s found)</body></html>", psiClass.getName(), implementations.size());
        PsiClass[] elementArr = implementations.toArray(new PsiClass[0]);

        PsiElementListNavigator.openTargets(e, elementArr, header, "", new DefaultPsiElementCellRenderer());
    }
}
