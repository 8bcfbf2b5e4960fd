/*
 * Provides the Kotlin versions of the same helpers. Field references become getter calls built
 * from the element's Kotlin fully qualified name. Static lookups search companion-object
 * properties of light classes. String lists become listOf(...) expressions parsed by a
 * KtPsiFactory.
 */
package com.telsaria.studio.intellij.test.util.psiHelper.impl

import com.telsaria.studio.intellij.test.util.extension.quoted
import com.telsaria.studio.intellij.test.util.extension.tabbed
import com.telsaria.studio.intellij.test.util.psiHelper.PsiHelper
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.idea.refactoring.fqName.getKotlinFqName
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.psiUtil.isPublic

class KtPsiHelper(project: Project) : PsiHelper(project) {

    private val ktPsiFactory: KtPsiFactory = KtPsiFactory(project, true)

    override fun createFieldReferenceDeclaration(ofField: PsiElement): String {
        // The !! throws if the element has no Kotlin fully qualified name.
        val fqName = ofField.getKotlinFqName()!!.pathSegments()
        // Only the last segment becomes a getter: segments com, a, B, max give "com.a.B.getMax()".
        return fqName.map { it.asString() }.mapIndexed { idx, name ->
            if (idx == fqName.size - 1) "get${name.capitalize()}()" else name
        }.joinToString(".")
    }

    // Looks up a public property of the first companion object
    override fun findStaticVar(name: String, psiClass: PsiClass): PsiElement? =
            when (psiClass) {
                is KtLightClass ->
                    (psiClass.kotlinOrigin as KtClassOrObject?)
                            ?.companionObjects?.firstOrNull()?.declarations?.firstOrNull {
                        // Non-property declarations are skipped and names match ignoring case. A
                        // non-light class throws IllegalArgumentException. A light class with no
                        // Kotlin origin or no companion gives null.
                        it is KtProperty && it.name.equals(name, true) and it.isPublic
                    }
                else -> throw IllegalArgumentException("Unsupported psi class")
            }


    /**
     * The context argument is unused here; the expression is parsed from text alone, and an empty
     * iterable yields listOf().
     */
    override fun createStringsListInitializer(strings: Iterable<String>, context: PsiElement?): KtExpression {
        val joined = strings.joinToString(separator = ",\n") { it.quoted.tabbed }
        return ktPsiFactory.createExpression("""listOf(
            |$joined)""".trimMargin())
    }

}
