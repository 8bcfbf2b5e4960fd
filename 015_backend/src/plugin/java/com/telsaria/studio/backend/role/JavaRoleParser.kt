/*
 * Reads role annotations in Java code, reusing JavaRoleWriter's companion helpers to resolve an
 * entity permission's target class and operations, and gathers string-array attributes into sets.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass

internal class JavaRoleParser : RoleParser {
    /**
     * Yields null when no entity class resolves; the pair keeps the resolved class beside the
     * permission built from it.
     */
    override fun parseEntityPermission(psiAnnotation: PsiAnnotation): Pair<EntityPermissionPsi, PsiClass>? {
        return JavaRoleWriter.getTargetEntityClass(psiAnnotation)?.let { entityClass ->
            EntityPermissionPsi(
                EntityPsi.getInstance(entityClass),
                JavaRoleWriter.getOperationsSet(psiAnnotation)
            ) to entityClass
        }
    }

    override fun parseStringAttributes(annotation: PsiAnnotation, attrName: String): Set<String> {
        // A missing attribute gives an empty set, and elements that are not strings are dropped.
        return annotation.findDeclaredAttributeValue(attrName)
            ?.let { CubaAnnotationUtil.arrayAttributeValues(it) }
            ?.mapNotNull { v -> CubaAnnotationUtil.getStringAttributeValue(v) }
            ?.toSet()
            ?: setOf()
    }
}
