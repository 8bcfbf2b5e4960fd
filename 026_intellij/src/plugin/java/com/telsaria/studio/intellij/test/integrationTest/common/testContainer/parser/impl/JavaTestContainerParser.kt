/*
 * Finds, in a Java class's public no-arg constructor, the first top-level assignment that has a
 * right side and whose left side resolves to a field named appComponents. A missing constructor or
 * body throws IllegalStateException.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.impl

import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.TestContainerParser
import com.telsaria.studio.intellij.test.util.extension.noArgPublicConstructor
import com.intellij.psi.PsiAssignmentExpression
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiExpressionStatement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiReferenceExpression

class JavaTestContainerParser : TestContainerParser {

    companion object {
        /**
         * Turns a null receiver into IllegalStateException carrying msg. The editor catches this
         * and returns false.
         */
        fun <T> T?.orElseThrow(msg: String?): T = this ?: throw IllegalStateException(msg)
    }

    /**
     * Only direct statement children of the body are scanned, and each contributes at most its
     * first assignment. For example, `appComponents = x;` resolving to the field matches, while a
     * local variable of that name does not resolve to a PsiField.
     */
    override fun getAppComponentsFieldInitExpression(psiClass: PsiClass): PsiExpression? {
        return psiClass.noArgPublicConstructor
                .orElseThrow("No public no args constructor")
                .body
                ?.children
                ?.filterIsInstance<PsiExpressionStatement>()
                ?.mapNotNull { it.children.filterIsInstance<PsiAssignmentExpression>().firstOrNull() }
                .orElseThrow("No assignment expressions in constructor")
                .firstOrNull { it.rExpression != null && (it.lExpression as? PsiReferenceExpression)?.resolve()
                        ?.let { it as? PsiField }
                        ?.name == TestContainerParser.APP_COMPONENTS_VAR
                }
    }
}
