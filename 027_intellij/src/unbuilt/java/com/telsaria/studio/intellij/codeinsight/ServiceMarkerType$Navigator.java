/*
 * On a gutter click, finds the class a marker refers to and offers that class's implementations in
 * a chooser. The caption shows the class name and the number of implementations found.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;
import java.util.Collection;

class ServiceMarkerType$Navigator extends LineMarkerNavigator {

    public void browse(MouseEvent e, PsiElement queryElement) {
        final PsiClass serviceClass = GoToMarkerType.getReferredClass(queryElement);
        // If no class can be resolved from the clicked element, the click does nothing.
        if (serviceClass == null) return;

        final Collection<PsiClass> implementations = ServiceMarkerType.getImplementations(serviceClass);
        // For example, a class Foo with two implementations gives the bold caption "Choose
        // Implementation of Foo (2 found)".
        String caption = String.format("<html><body>Choose Implementation of <b>%s</b> (%s found)</body></html>",
                serviceClass.getName(),
                implementations.size());
        PsiElementListNavigator.openTargets(e, (NavigatablePsiElement[]) implementations.toArray(new PsiClass[]{}),
                caption, "", new DefaultPsiElementCellRenderer());
    }
}
