/*
 * Tells the IDE to treat certain role classes as used, while implicit reads and writes are never
 * reported for any element.
 */
package com.telsaria.studio.intellij.usages

import com.telsaria.studio.backend.util.MetadataUtil
import com.intellij.codeInsight.daemon.ImplicitUsageProvider
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

class CubaRoleImplicitUsageProvider: ImplicitUsageProvider {
    override fun isImplicitWrite(element: PsiElement): Boolean = false

    override fun isImplicitRead(element: PsiElement): Boolean = false

    /**
     * A class counts only if isDeepInheritor accepts it against AnnotatedRoleDefinition and it
     * carries the Role annotation; && short-circuits, so non-classes skip both lookups.
     */
    override fun isImplicitUsage(element: PsiElement): Boolean {
        return element is PsiClass
                && MetadataUtil.isDeepInheritor(
                    element,
                    "com.telsaria.cuba.security.app.role.AnnotatedRoleDefinition",
                    true
                )
                && element.hasAnnotation("com.telsaria.cuba.security.app.role.annotation.Role")
    }
}
