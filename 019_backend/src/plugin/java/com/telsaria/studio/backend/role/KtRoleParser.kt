/*
 * Reads role-permission annotations written in Kotlin by working on the Kotlin call expression
 * behind each PsiAnnotation's navigation element. The target entity comes from `entityClass`, or
 * from `entityName` through the project's EntitySearch service. Operations are resolved from enum
 * references, and string attributes are evaluated as constants through UAST. An annotation whose
 * navigation element is not a Kotlin call yields null or an empty set.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.kotlin.findArgument
import com.telsaria.studio.backend.kotlin.findDeclaredClassArgument
import com.telsaria.studio.backend.kotlin.findDeclaredStringArgument
import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiEnumConstant
import org.jetbrains.kotlin.idea.references.mainReference
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElement

class KtRoleParser(val project: Project) : RoleParser {

    companion object {
        fun getTargetEntityClass(ktAnnotation: KtCallExpression): PsiClass? {
            val search = ktAnnotation.project.service<EntitySearch>()
            // Looked up by entity name only when no entity class is declared
            val classFromName by lazy {
                ktAnnotation.findDeclaredStringArgument("entityName")
                    ?.let { search.find(it) }
            }
            // Because the elvis reads `classFromName` only after `entityClass` gives null, a
            // declared class means the name search never runs.
            return ktAnnotation.findDeclaredClassArgument("entityClass")
                ?: classFromName
        }

    }

    /**
     * Gives null when the navigation element is not a KtCallExpression or no target class
     * resolves; otherwise it pairs the permission with that class.
     */
    override fun parseEntityPermission(psiAnnotation: PsiAnnotation): Pair<EntityPermissionPsi, PsiClass>? {
        return psiAnnotation.navigationElement.let { it as? KtCallExpression }?.let { ktAnnotation ->
            getTargetEntityClass(ktAnnotation)?.let { pc ->
                EntityPermissionPsi(
                    EntityPsi.getInstance(pc),
                    parseEntityOperations(ktAnnotation)
                ) to pc
            }
        }
    }

    /**
     * Only the collection literal form is read, e.g. `operations = [EntityOperation.READ,
     * UPDATE]`: `READ` is taken as the selector and `UPDATE` as is. Each name is then resolved.
     * Targets that are not enum constants, or that `fromPsi` rejects, are dropped, and duplicates
     * collapse in the set. A missing or non-literal argument gives an empty set.
     */
    fun parseEntityOperations(ktAnnotation: KtCallElement): Set<EntityOperation> {
        return ktAnnotation.findArgument("operations")
            ?.getArgumentExpression()
            .let { it as? KtCollectionLiteralExpression }
            ?.getInnerExpressions()
            ?.asSequence()
            ?.mapNotNull { e: KtExpression ->
                when (e) {
                    is KtDotQualifiedExpression -> e.selectorExpression
                    is KtReferenceExpression -> e
                    else -> null
                }
            }?.mapNotNull { e ->
                e.let { it as? KtReferenceExpression }
                    ?.mainReference
                    ?.resolve()
            }?.filterIsInstance<PsiEnumConstant>()
            ?.mapNotNull { EntityOperation.fromPsi(it) }
            ?.toSet()
            .orEmpty()
    }

    /**
     * Falls back to an empty set when the navigation element is not a Kotlin call element.
     */
    override fun parseStringAttributes(annotation: PsiAnnotation, attrName: String): Set<String> {
        return (annotation.navigationElement as? KtCallElement)?.let { ktAnnotation ->
            parseSpecificPermissions(ktAnnotation, attrName)
        }.orEmpty()
    }

    /**
     * Each literal element is converted to UAST and evaluated as a constant string, and elements
     * that do not evaluate are skipped. An argument that is not a collection literal, such as a
     * lone string, yields an empty set.
     */
    fun parseSpecificPermissions(annotation: KtCallElement, attrName: String): Set<String> {
        return annotation.findArgument(attrName)
            ?.getArgumentExpression()
            .let { it as? KtCollectionLiteralExpression }
            ?.getInnerExpressions()
            ?.asSequence()
            ?.mapNotNull { elExpression ->
                elExpression.toUElement()
                    ?.let { it as? UExpression }
                    ?.evaluateString()
            }?.toSet()
            .orEmpty()
    }

}
