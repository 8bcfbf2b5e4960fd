/*
 * Read-only entity permission taken from a PSI annotation; create hands the annotation to the
 * matching RoleParser and yields null when none applies.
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
        fun create(psiAnnotation: PsiAnnotation) : Pair<EntityPermissionPsi, PsiClass>? {
            return RoleParser.getInstance(psiAnnotation)?.parseEntityPermission(psiAnnotation)
        }
    }
}
