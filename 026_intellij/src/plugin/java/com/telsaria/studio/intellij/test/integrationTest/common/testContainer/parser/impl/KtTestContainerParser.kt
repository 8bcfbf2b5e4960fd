/*
 * Finds, in a Kotlin class's first init block, the first top-level binary expression whose left
 * side is a bare name reading appComponents. A class without Kotlin origin throws
 * UnsupportedOperationException.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.impl

import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.TestContainerParser
import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.asJava.classes.KtUltraLightClass
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNameReferenceExpression

class KtTestContainerParser : TestContainerParser {

    @Suppress("Duplicates")
    override fun getAppComponentsFieldInitExpression(psiClass: PsiClass): KtBinaryExpression? {
        val ultraLightClass = psiClass as? KtUltraLightClass ?: throw UnsupportedOperationException("Not kt class")
        val origin = ultraLightClass.kotlinOrigin as? KtClassOrObject ?: throw UnsupportedOperationException("Not kt class")
        // first() throws NoSuchElementException when the class has no init block. Matching
        // compares text only, so `appComponents = x` matches, but `this.appComponents = x` does
        // not because its left side is not a simple name reference.
        return origin.getAnonymousInitializers().first().body
                ?.children
                ?.asSequence()
                ?.filterIsInstance<KtBinaryExpression>()
                ?.filter { it.getLeft() is KtNameReferenceExpression }
                ?.firstOrNull { it.getLeft()?.text == TestContainerParser.APP_COMPONENTS_VAR }
    }
}
