/*
 * Builds an attribute permission from a PSI annotation. The entity is resolved from the
 * entityClass class literal, with an entityName lookup as fallback. The view and modify annotation
 * attributes are then read as literal strings. Names that are not attributes of the entity are
 * dropped, and "*" is kept only as a wildcard flag. create also returns the PSI classes of the
 * entity and its ancestors.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiArrayInitializerMemberValue
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLiteralExpression

/**
 * Flags are passed in rather than derived, so wildCardView may be true even when wildCardModify is
 * true.
 */
class EntityAttributesPermissionPsi(
        override val entity: Entity,
        override val view: Set<String>,
        override val modify: Set<String>,
        override val wildCardView: Boolean,
        override val wildCardModify: Boolean
) : EntityAttributesPermission {

    companion object {

        /**
         * Returns null when neither entityClass nor entityName resolves to an entity.
         */
        fun create(psiAnnotation: PsiAnnotation): Pair<EntityAttributesPermissionPsi, List<PsiClass>>? {
            // Resolves the operand type of a literal such as Foo.class to its PsiClass and keeps
            // it only if MetadataUtil treats it as an entity; any other attribute form gives null.
            val classFromClassDeclaration by lazy {
                val pc = ((psiAnnotation.findDeclaredAttributeValue("entityClass")
                        as? PsiClassObjectAccessExpression)?.let { it.operand.type } as? PsiClassType)?.resolve()
                if (pc != null && MetadataUtil.isEntity(pc))
                    pc
                else
                    null
            }

            // Because this is lazy, the entityName search runs only when the class-literal path
            // yields null in the elvis chain below.
            val classFromNameDeclaration by lazy {
                CubaAnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")?.let {
                    EntitySearch.getInstance(psiAnnotation.project).find(it)
                }
            }

            val targetClass = classFromClassDeclaration ?: classFromNameDeclaration ?: return null
            val entity = EntityPsi.getInstance(targetClass)
            // Follows parent links upward, so the list begins with the entity's own class and ends
            // with its topmost ancestor.
            val parentClasses = sequence {
                var current: EntityPsi? = entity
                while (current != null) {
                    yield(current.psiClass)
                    current = current.parent
                }
            }.toList()

            // Requested names not in this list are discarded. For example, with attributes name
            // and code, view {"name","*","foo"} keeps only {"name"}, and the star survives only as
            // wildCardView.
            val allAttributes = entity.allAttributes.map { it.name }

            val viewAttributes = getAccessAttributes(psiAnnotation, AttributeAccess.View)
            val modifyAttributes = getAccessAttributes(psiAnnotation, AttributeAccess.Modify)

            val entityViewAttributes = viewAttributes
                    .filter { allAttributes.contains(it) }
                    .toSet()
            val entityEditAttributes = modifyAttributes
                    .filter { allAttributes.contains(it) }
                    .toSet()

            // These flags are checked on the unfiltered sets because filtering against attribute
            // names drops "*".
            val wildCardView = viewAttributes.contains("*")
            val wildCardModify = modifyAttributes.contains("*")

            return EntityAttributesPermissionPsi(entity, entityViewAttributes,
                    entityEditAttributes, wildCardView, wildCardModify) to parentClasses
        }

        /**
         * An array yields each literal element that evaluates to a string, and a single literal
         * yields one element. Anything else, including an absent attribute, gives an empty set.
         */
        internal fun getAccessAttributes(
                psiAnnotation: PsiAnnotation,
                access: AttributeAccess
        ): Set<String> {
            val const = JavaPsiFacade.getInstance(psiAnnotation.project).constantEvaluationHelper
            val value = psiAnnotation.findDeclaredAttributeValue(access.annotationAttrName)

            // Null input, or a constant that evaluates to null, yields null.
            fun evaluate(psiAnnotationMemberValue: PsiAnnotationMemberValue?) =
                    psiAnnotationMemberValue?.let { const.computeConstantExpression(it) as String? }

            // only literal values are taken into account
            if (value is PsiArrayInitializerMemberValue) {
                // Non-literal elements such as constant references are skipped, so {NAME_CONST,
                // "code"} yields {"code"}.
                return value.initializers.filterIsInstance<PsiLiteralExpression>().mapNotNull { evaluate(it) }.toSet()
            } else {
                // A non-literal single value casts to null, so the result is an empty set.
                val singleValue = evaluate(value as? PsiLiteralExpression)
                return if(singleValue != null) {
                    setOf(singleValue)
                } else {
                    emptySet()
                }
            }
        }
    }
}
