/*
 * Chooser over candidate test container classes, rendered by default with language icon and
 * qualified name, optionally preselecting one.
 */
package com.telsaria.studio.intellij.test.util.ui

import com.intellij.psi.PsiClass
import javax.swing.ListCellRenderer

class TestContainerChooser(classes: Array<PsiClass>, renderer: ListCellRenderer<PsiClass> = TestUiUtils.getTestContainerCellRenderer(), defaultContainer: PsiClass? = null)
    : ComboBoxChooser<PsiClass>(classes, renderer, defaultContainer)
