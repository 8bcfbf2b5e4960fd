/*
 * Builds a Kotlin quick fix that appends a function to the Kotlin class behind a PsiClass. The
 * function text is rendered with Java types converted to Kotlin and parsed once when the fix is
 * created. Applying the fix inserts that function near the end of the class body and shortens its
 * qualified type names.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.kotlin.convertJavaTypeToKotlinTypeIfNeeded
import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypes
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody

class KtAddMethodFixFactory(val project: Project) : AddMethodFixFactory {

    val elementFactory = KtPsiFactory(project)

    override fun createFix(
        targetClass: PsiClass,
        methodName: String,
        returnType: PsiType,
        vararg parameters: AddMethodFixFactory.Parameter
    ): LocalQuickFix {
        // The target must be backed by a KtClassOrObject, or this cast throws.
        val ktClass = targetClass.navigationElement as KtClassOrObject
        val functionBody = if (returnType == PsiTypes.voidType()) "" else "TODO()"
        // Example: name onClick, void return and no parameters render as "fun onClick()  {" with
        // an empty body and a closing brace.
        val functionStr = """
            |fun $methodName(${renderParameters(parameters)}) ${renderReturnType(returnType)} {
            |    $functionBody
            |}
            """.trimMargin()
        val function = elementFactory.createFunction(functionStr)

        return object : LocalQuickFix {
            override fun getFamilyName(): String {
                return "Add Function '$methodName' to Class '${targetClass.name}'"
            }

            override fun applyFix(project: Project, descriptor: ProblemDescriptor) {

                val openBody = ktClass.getOrCreateBody()
                // A body without a closing brace falls back to its last child.
                val leaf = openBody.rBrace ?: openBody.lastChild!!
                // Steps back over whitespace so the anchor is the last non-whitespace sibling
                // before the leaf.
                val anchor = PsiTreeUtil.skipSiblingsBackward(leaf, PsiWhiteSpace::class.java)
                // If the anchor is directly followed by an error element, the function goes before
                // the anchor rather than after it.
                val insertedElement: PsiElement? = if (anchor?.nextSibling is PsiErrorElement) {
                    openBody.addBefore(function, anchor)
                } else {
                    openBody.addAfter(function, anchor)
                }
                (insertedElement as KtNamedFunction).shortenReferences()
            }
        }
    }

    /**
     * Void yields no return clause; otherwise ": " plus the canonical Java type text, converted to
     * a Kotlin type where needed.
     */
    private fun renderReturnType(returnType: PsiType): String {
        return if (returnType == PsiTypes.voidType()) {
            ""
        } else {
            ": " + returnType.canonicalText.convertJavaTypeToKotlinTypeIfNeeded(project)
        }
    }

    /**
     * Each parameter renders as "name: type" with the same conversion, joined by ", "; an empty
     * array gives an empty string.
     */
    private fun renderParameters(parameters: Array<out AddMethodFixFactory.Parameter>): String {
        return parameters.joinToString(", ") { param ->
            "${param.name}: ${param.type.canonicalText.convertJavaTypeToKotlinTypeIfNeeded(project)}"
        }
    }
}
