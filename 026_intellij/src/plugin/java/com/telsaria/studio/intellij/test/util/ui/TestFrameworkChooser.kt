/*
 * Chooser over test frameworks, rendered with each framework's icon and name, with no preselected
 * item passed.
 */
package com.telsaria.studio.intellij.test.util.ui

import com.intellij.testIntegration.TestFramework
import javax.swing.ListCellRenderer

class TestFrameworkChooser(testFrameworks: Array<TestFramework>, renderer: ListCellRenderer<TestFramework> = TestUiUtils.getTestFrameworkCellRenderer())
    : ComboBoxChooser<TestFramework>(testFrameworks, renderer)
