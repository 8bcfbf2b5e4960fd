/*
 * Builds a quick fix that adds a Kotlin function to the Kotlin class behind a PsiClass. The
 * function text is rendered as a string, with Java type names converted where needed, and parsed
 * once when the fix is created. It is inserted into the class body only when applyFix runs, after
 * which references in it are shortened.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

class KtAddMethodFixFactory(val project: Project) : AddMethodFixFactory {
    val elementFactory = KtPsiFactory(project, false)
    override fun createFix(targetClass: PsiClass, methodName: String,
                           returnType: PsiType, vararg parameters: AddMethodFixFactory.Parameter): LocalQuickFix {
        // Precondition: the class must navigate to a KtClassOrObject, otherwise this cast throws
        // ClassCastException.
        val ktClass = targetClass.navigationElement as KtClassOrObject
        val bodyText = if (returnType == PsiType.VOID) "" else "TODO()"
        val functionText =
                """|fun $methodName(${renderParameters(parameters)}) ${renderReturnType(returnType)} {
           |    $bodyText
           |}""".trimMargin()
        val function = elementFactory.createFunction(functionText)
        return object : LocalQuickFix {
            override fun getFamilyName() = "Add Function '$methodName' to Class '${targetClass.name}'"

            override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
                val body = ktClass.getOrCreateBody()
                // Falls back to the body's last child when no closing brace exists.
                val rBrace = body.rBrace ?: body.lastChild!!
                // insert the new function after the last non-whitespace element before the closing brace
                val anchor = PsiTreeUtil.skipSiblingsBackward(rBrace, PsiWhiteSpace::class.java)
                // addAfter returns the element actually placed in the tree, so later steps use
                // this result rather than function.
                val addedFunction = body.addAfter(function, anchor) as KtNamedFunction
                shortenReferences(addedFunction)
            }
        }
    }

    /**
     * Void produces no return-type clause, so the block-bodied function returns Unit; otherwise
     * the canonical Java name goes through the converter.
     */
    private fun renderReturnType(returnType: PsiType): String =
            if (returnType == PsiType.VOID) "" else ": " + convertJavaTypeToKotlinTypeIfNeeded(returnType.canonicalText, project)

    /**
     * For parameters (a, int) and (b, String) this renders "a: X, b: Y", with X and Y the
     * converted names; no parameters gives empty parentheses.
     */
    private fun renderParameters(parameters: Array<out AddMethodFixFactory.Parameter>) =
            parameters.joinToString(", ") { "${it.name}: ${convertJavaTypeToKotlinTypeIfNeeded(it.type.canonicalText, project)}" }
}
