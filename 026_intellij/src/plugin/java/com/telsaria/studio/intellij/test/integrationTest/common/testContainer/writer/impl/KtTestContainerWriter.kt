/*
 * Kotlin counterpart of the Java writer. It takes a binary expression, such as an assignment to
 * the app components property, and checks that its left side names a List<String> property or a
 * Java field. It then swaps the right side for a list initializer built by KtPsiHelper. The check
 * runs before any PSI is built, and the replacement runs as a write command named "Update Test
 * Container".
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.impl

import com.telsaria.studio.intellij.test.integrationTest.common.orElseUnsupported
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.TestContainerWriter
import com.telsaria.studio.intellij.test.util.psiHelper.impl.KtPsiHelper
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import org.jetbrains.kotlin.idea.util.application.executeWriteCommand
import org.jetbrains.kotlin.nj2k.postProcessing.resolve
import org.jetbrains.kotlin.nj2k.postProcessing.type
import org.jetbrains.kotlin.psi.KtBinaryExpression
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.containingClass

/**
 * Compared by exact string equality below, unlike the Java writer's suffix check, so
 * 'ArrayList<String>' does not match here.
 */
private const val LIST_STRING = "List<String>"

class KtTestContainerWriter(private val project: Project) : TestContainerWriter {

    override fun updateAppComponentsValue(origExpression: PsiElement, appComponents: Iterable<String>) {
        // check list of strings field
        val value = (origExpression as KtBinaryExpression)
                .orElseUnsupported("Not a kt binary expression")
        checkLeftSide(value)
        // generate new psi expression with application components initializer and replace the origin one
        val rightSide = value.right.orElseUnsupported("Right side should be defined")
        val appComponentsValue = KtPsiHelper(project).createStringsListInitializer(appComponents, rightSide.containingClass())
        project.executeWriteCommand("Update Test Container") { rightSide.replace(appComponentsValue) }
    }

    private fun checkLeftSide(value: KtBinaryExpression) {
        val left = (value.left as KtNameReferenceExpression).orElseUnsupported("Left side of expression should be a reference")
        val fieldDeclaration = left.resolve()
        // The left side may resolve to a Kotlin property or, for a Java-declared field, a
        // PsiField. Each branch relies on orElseUnsupported to reject type text other than
        // LIST_STRING, and any other kind of declaration throws directly.
        when (fieldDeclaration) {
            is KtProperty ->
                fieldDeclaration.type()?.toString()
                        .takeIf { it.toString() == LIST_STRING }
                        .orElseUnsupported("Referenced field should have 'List<String>' type")

            is PsiField ->
                fieldDeclaration.type.presentableText
                        .takeIf { it == LIST_STRING }
                        .orElseUnsupported("Referenced field should have 'List<String>' type")

            else -> throw UnsupportedOperationException("Unsupported app components field type")
        }
    }
}
