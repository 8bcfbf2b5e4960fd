/*
 * Reads role annotations written in Kotlin by reaching each PsiAnnotation's Kotlin source element
 * through navigationElement. For an entity permission, it first finds the target entity class,
 * from a declared class argument or else from an entity name searched through the project's
 * EntitySearch service, and then collects the operations. String-array attributes are evaluated
 * element by element through UAST. An argument that is missing or is not a collection literal
 * gives an empty set instead of failing.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.kotlin.findArgument
import com.telsaria.studio.backend.kotlin.findDeclaredClassArgument
import com.telsaria.studio.backend.kotlin.findDeclaredStringArgument
import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiEnumConstant
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.resolve.DescriptorToSourceUtils
import org.jetbrains.kotlin.resolve.calls.callUtil.getResolvedCall
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.toUElement

class KtRoleParser(val project: Project) : RoleParser {

    override fun parseEntityPermission(psiAnnotation: PsiAnnotation): Pair<EntityPermissionPsi, PsiClass>? {
        // Returns null when no Kotlin call lies behind the annotation or no entity class can be
        // found, so callers skip it.
        val ktAnnotation = psiAnnotation.navigationElement as? KtCallExpression ?: return null
        val entityClass = getTargetEntityClass(ktAnnotation) ?: return null
        return Pair(EntityPermissionPsi(EntityPsi.getInstance(entityClass), parseEntityOperations(ktAnnotation)), entityClass)
    }

    companion object {

        fun getTargetEntityClass(ktAnnotation: KtCallExpression): PsiClass? {
            val entitySearch = ktAnnotation.project.getService(EntitySearch::class.java)
            val entityClass = findDeclaredClassArgument(ktAnnotation, "entityClass")
            // looked up by entity name only when no class is declared
            val classFromName by lazy { findDeclaredStringArgument(ktAnnotation, "entityName")?.let { entitySearch.find(it) } }
            return entityClass ?: classFromName
        }
    }

    fun parseEntityOperations(ktAnnotation: KtCallElement): Set<EntityOperation> {
        val rhs = findArgument(ktAnnotation, "operations")?.argumentExpression
        // An element written as a qualified name keeps only its selector, and a bare name is used
        // as it is. Both are resolved with partial body analysis to their source declaration, and
        // only enum constants that EntityOperation.fromPsi recognises survive. Duplicates collapse
        // in the set.
        return ((rhs as? KtCollectionLiteralExpression)?.innerExpressions)
                ?.asSequence()?.mapNotNull { expression ->
                    (expression as? KtDotQualifiedExpression)?.selectorExpression
                            ?: (expression as? KtReferenceExpression)
                }?.mapNotNull { expression ->
                    expression.getResolvedCall(expression.analyze(BodyResolveMode.PARTIAL))
                            ?.resultingDescriptor?.let { DescriptorToSourceUtils.getSourceFromDescriptor(it) }
                }?.filterIsInstance<PsiEnumConstant>()
                ?.mapNotNull { constant -> EntityOperation.fromPsi(constant) }?.toSet() ?: setOf()
    }

    override fun parseStringAttributes(annotation: PsiAnnotation, attrName: String): Set<String> {
        // An annotation with no Kotlin call behind it yields an empty set here rather than null.
        val ktAnnotation = annotation.navigationElement as? KtCallElement ?: return setOf()
        return parseSpecificPermissions(ktAnnotation, attrName)
    }

    fun parseSpecificPermissions(annotation: KtCallElement, attrName: String): Set<String> {
        // Elements whose UAST form cannot be evaluated to a string are dropped; for example, ["a",
        // "b", "a"] gives {a, b}.
        return (findArgument(annotation, attrName)?.argumentExpression as? KtCollectionLiteralExpression)
                ?.innerExpressions
                ?.asSequence()?.mapNotNull { expression ->
                    (expression.toUElement() as? UExpression)?.evaluateString()
                }?.toSet() ?: setOf()
    }
}
