/*
 * Reads a screen component permission back from a PSI annotation, mirroring the annotation model
 * that RoleWriter builds. create returns null when screenId is not declared as a string, or when
 * all three array attributes yield no values. A caller therefore gets either null or a permission
 * with at least one entry.
 */
package com.telsaria.studio.backend.role

import com.intellij.codeInsight.AnnotationUtil
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.intellij.psi.PsiAnnotation

class ScreenComponentPermissionPsi(
    override val screenId: String,
    override val deny: Set<String>,
    override val view: Set<String>,
    override val modify: Set<String>
) : ScreenComponentPermission {

    companion object {
        fun create(annotation: PsiAnnotation): ScreenComponentPermissionPsi? =
            CubaAnnotationUtil.getDeclaredStringAttributeValue(annotation, "screenId")?.let { screenId ->
                val denied = getAttributeValues(annotation, "deny")
                val view = getAttributeValues(annotation, "view")
                val modify = getAttributeValues(annotation, "modify")

                if (denied.isEmpty() && view.isEmpty() && modify.isEmpty()) {
                    // The let block gives null, so create returns null.
                    return@let null
                }

                ScreenComponentPermissionPsi(
                    screenId = screenId,
                    deny = denied,
                    view = view,
                    modify = modify
                )
            }

        /**
         * Collects the string values of a declared array attribute. Elements without a string
         * value and blank strings are dropped, and duplicates merge in the set, so {"a", " ", "a"}
         * gives {"a"}.
         */
        private fun getAttributeValues(annotation: PsiAnnotation, attributeName: String): Set<String> {
            val values = CubaAnnotationUtil.arrayAttributeValues(annotation.findDeclaredAttributeValue(attributeName))
            return values.mapNotNull(CubaAnnotationUtil::getStringAttributeValue)
                .filter { it.isNotBlank() }.toSet()
        }
    }
}
