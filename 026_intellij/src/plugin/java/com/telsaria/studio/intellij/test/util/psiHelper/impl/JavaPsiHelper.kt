/*
 * Builds Java text and PSI for test helpers. It can produce a dotted reference to a field from its
 * class's qualified name. It can find a public static field by name, ignoring case, among a
 * class's fields. It can create an Arrays.asList expression of quoted, tabbed strings through the
 * project's element factory.
 */
package com.telsaria.studio.intellij.test.util.psiHelper.impl

import com.telsaria.studio.intellij.test.util.extension.quoted
import com.telsaria.studio.intellij.test.util.extension.tabbed
import com.telsaria.studio.intellij.test.util.psiHelper.PsiHelper
import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiField

class JavaPsiHelper(project: Project): PsiHelper(project) {

    private val psiElementFactory: PsiElementFactory = PsiElementFactory.getInstance(project)

    /**
     * The cast throws for anything but a PsiField. A field without a containing class interpolates
     * as "null.NAME". Field MAX in com.a.B gives "com.a.B.MAX".
     */
    override fun createFieldReferenceDeclaration(ofField: PsiElement): String =
            "${(ofField as PsiField).containingClass?.qualifiedName}.${ofField.name}"

    /**
     * Names match ignoring case, so "max" finds MAX. The first match in allFields order wins, and
     * null means none.
     */
    override fun findStaticVar(name: String, psiClass: PsiClass): PsiElement? =
            psiClass.allFields.firstOrNull { it.name.equals(name, true) and it.isPublicStatic() }

    override fun createStringsListInitializer(strings: Iterable<String>, context: PsiElement?): PsiExpression {
        // Each string is quoted and tabbed, then joined with comma plus newline; an empty iterable
        // yields Arrays.asList() with no elements.
        val joined = strings.joinToString(separator = ",\n") { it.quoted.tabbed }
        return psiElementFactory.createExpressionFromText(
                """Arrays.asList(
            |$joined)""".trimMargin(), context)
    }

    /**
     * Both modifiers are required; a public instance field or a private static one is rejected.
     */
    private fun PsiField.isPublicStatic(): Boolean = hasModifier(JvmModifier.STATIC) and hasModifier(JvmModifier.PUBLIC)
}
