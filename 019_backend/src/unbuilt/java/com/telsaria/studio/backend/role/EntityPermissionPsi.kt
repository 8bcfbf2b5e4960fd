/*
 * Immutable operation permission, whose creation from an annotation is passed to the RoleParser
 * found for that annotation.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass

class EntityPermissionPsi(
        override val entity: Entity,
        override val operations: Set<EntityOperation>
) : EntityPermission {

    companion object {
        /**
         * Returns null when getInstance finds no parser or parsing yields null; even on success
         * the paired class may be null.
         */
        fun create(psiAnnotation: PsiAnnotation): Pair<EntityPermissionPsi, PsiClass?>? {
            return RoleParser.getInstance(psiAnnotation)?.parseEntityPermission(psiAnnotation)
        }
    }
}
