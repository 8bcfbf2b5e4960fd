package com.telsaria.studio.backend.util

import com.intellij.psi.PsiClass

/**
 * Tells a role class: an AnnotatedRoleDefinition carrying the @Role annotation (the test
 * CubaRoleImplicitUsageProvider makes). Called by the role editors and the project tree's filter.
 */
object CubaRoles {

    @JvmStatic
    fun isRole(psiClass: PsiClass): Boolean {
        return MetadataUtil.isDeepInheritor(psiClass, "com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition", true)
                && psiClass.hasAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")
    }
}
