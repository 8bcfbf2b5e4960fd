/*
 * Supplies list cell renderers for test frameworks and for test container classes, and a
 * comparator for ordering container classes.
 */
package com.telsaria.studio.intellij.test.util.ui

import com.intellij.icons.AllIcons.Nodes
import com.intellij.psi.PsiClass
import com.intellij.testIntegration.TestFramework
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import org.jetbrains.kotlin.idea.KotlinIcons

object TestUiUtils {

    /**
     * A null item leaves the label unchanged.
     */
    fun getTestFrameworkCellRenderer(): SimpleListCellRenderer<TestFramework> = SimpleListCellRenderer.create { label: JBLabel, framework: TestFramework?, _: Int ->
        framework?.let {
            label.icon = it.icon
            label.text = it.name
        }
    }

    fun getTestContainerCellRenderer(): SimpleListCellRenderer<PsiClass> = SimpleListCellRenderer.create { label: JBLabel, pc: PsiClass?, _: Int ->
        pc?.let {
            // Only the language ids "JAVA" and "kotlin" get an icon; any other language shows no
            // icon.
            label.icon = when (it.language.id) {
                "JAVA" -> Nodes.Class
                "kotlin" -> KotlinIcons.CLASS
                else -> null
            }
            label.text = it.qualifiedName
        }
    }

    /**
     * reversed applies to the whole chain. The order is descending by qualified name, so b.X
     * precedes a.Y. On equal names, ".Common" classes come first, and null names sort last.
     */
    val testContainersComparator: Comparator<PsiClass> =
            compareBy<PsiClass> { it.qualifiedName }
                    .thenBy { it.isCommon() }
                    .reversed()

    /**
     * A class without a qualified name counts as not common.
     */
    private fun PsiClass.isCommon(): Boolean = this.qualifiedName?.endsWith(".Common") ?: false

}
