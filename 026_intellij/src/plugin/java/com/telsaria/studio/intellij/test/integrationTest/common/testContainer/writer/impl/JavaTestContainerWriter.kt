/*
 * Rewrites the right-hand side of a Java assignment to a List<String> field so that it holds the
 * given app component names. Each check on the expression throws UnsupportedOperationException if
 * it fails. Once all checks pass, JavaPsiHelper builds the new initializer, and it replaces the
 * old one inside a write command.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.impl

import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.TestContainerWriter
import com.telsaria.studio.intellij.test.util.psiHelper.impl.JavaPsiHelper
import com.telsaria.studio.intellij.util.getContainingClass
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAssignmentExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiReferenceExpression

class JavaTestContainerWriter(private val project: Project) : TestContainerWriter {

    override fun updateAppComponentsValue(origExpression: PsiElement, appComponents: Iterable<String>) {
        // check list of strings field
        val value = origExpression as? PsiAssignmentExpression
                ?: throw UnsupportedOperationException("Init expression should be 'PsiAssignmentExpression' type")
        val lField = value.lExpression as? PsiReferenceExpression
                ?: throw UnsupportedOperationException("Left expression should be a reference")
        val field = lField.resolve() as? PsiField
                ?: throw UnsupportedOperationException("Variable should be a field")
        // Only the end of the type's display text is compared, so both 'List<String>' and
        // 'ArrayList<String>' pass, while 'List<Object>' fails.
        if (!field.type.presentableText.endsWith("List<String>"))
            throw UnsupportedOperationException("Field should be of 'List<String>' type")
        val initExpression = (origExpression as PsiAssignmentExpression).rExpression
                ?: throw UnsupportedOperationException("Declaration should have initializer")
        // generate new psi expression with application components initializer and replace the origin one
        val appComponentsValue = JavaPsiHelper(project).createStringsListInitializer(appComponents, origExpression.getContainingClass())
        // PSI may only be changed inside a write action, and running the replacement through
        // WriteCommandAction also makes it one undoable command.
        WriteCommandAction.runWriteCommandAction(project, Runnable { initExpression.replace(appComponentsValue) })
    }
}
