/*
 * Builds an attribute permission from an annotation in the IDE's code model. It resolves the
 * target entity, reads the view and modify string values, and keeps only the names the entity has.
 * It returns the permission together with the entity's class and its ancestor classes, which
 * callers can treat as the classes the permission depends on.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.ed.indexing.EntitySearch
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiArrayInitializerMemberValue
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassObjectAccessExpression
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiLiteralExpression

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
            // Resolves the class literal's type; a class that MetadataUtil does not accept as an
            // entity yields null here, so the lookup falls through to entityName.
            val entityClass by lazy {
                val expression = psiAnnotation.findDeclaredAttributeValue("entityClass") as? PsiClassObjectAccessExpression
                expression?.operand?.type?.let { it as? PsiClassType }?.resolve()?.takeIf { MetadataUtil.isEntity(it) }
            }

            // Searched only when entityClass gives nothing, because the elvis below reads it only
            // in that case and the delegate is lazy.
            val entityName by lazy {
                AnnotationUtil.getDeclaredStringAttributeValue(psiAnnotation, "entityName")?.let { name ->
                    EntitySearch.getInstance(psiAnnotation.project).find(name)
                }
            }

            val psiClass = entityClass ?: entityName ?: return null
            val psi = EntityPsi.getInstance(psiClass)

            // the entity class followed by the classes of its ancestors
            val dependencies = sequence {
                // Walks the parent chain up to the root, so the list has at least one element, the
                // entity's own class.
                var current: EntityPsi? = psi
                while (current != null) {
                    yield(current.psiClass)
                    current = current.parent
                }
            }.toList()

            // Used to drop annotation entries that name no attribute; "*" is dropped by this as
            // well unless an attribute has that name, so the wildcards are read from the
            // unfiltered values below.
            val attributeNames = psi.allAttributes.map { it.name }

            val view = getAccessAttributes(psiAnnotation, AttributeAccess.View)
            val modify = getAccessAttributes(psiAnnotation, AttributeAccess.Modify)

            // The flags come from the raw values, so both can be true here, unlike the interface
            // defaults. Example: view {"name","*","bogus"} on an entity with attribute name gives
            // the set {name} with wildCardView true.
            val permission = EntityAttributesPermissionPsi(psi, view.filter { it in attributeNames }.toSet(),
                    modify.filter { it in attributeNames }.toSet(), "*" in view, "*" in modify)

            return permission to dependencies
        }

        /**
         * Accepts a single literal or an array initializer and reads only literal entries from it;
         * an absent attribute gives an empty set, entries that evaluate to null are dropped, and
         * duplicates collapse into one.
         */
        internal fun getAccessAttributes(psiAnnotation: PsiAnnotation, access: AttributeAccess): Set<String> {
            val helper = JavaPsiFacade.getInstance(psiAnnotation.project).constantEvaluationHelper
            return when (val value = psiAnnotation.findDeclaredAttributeValue(access.annotationAttrName)) {
                is PsiArrayInitializerMemberValue -> value.initializers.filterIsInstance<PsiLiteralExpression>()
                is PsiLiteralExpression -> listOf(value)
                else -> emptyList()
            }.mapNotNull { helper.computeConstantExpression(it) as String? }
                    .toSet()
        }
    }
}
