/*
 * Read-only screen component permission built from a PSI annotation.
 */
package com.telsaria.studio.backend.role

import com.intellij.codeInsight.AnnotationUtil
import com.intellij.psi.PsiAnnotation

class ScreenComponentPermissionPsi(
    override val screenId: String,
    override val deny: Set<String>,
    override val view: Set<String>,
    override val modify: Set<String>
) : ScreenComponentPermission {

    companion object {

        /**
         * Returns null if the annotation has no declared screenId or lists no components at all.
         */
        fun create(annotation: PsiAnnotation): ScreenComponentPermissionPsi? {
            val screenId = AnnotationUtil.getDeclaredStringAttributeValue(annotation, "screenId") ?: return null

            fun attrValues(attrName : String) : Set<String> {
                // Non-string elements and blank strings are dropped, and duplicates merge into one
                // set entry.
                return AnnotationUtil.arrayAttributeValues(annotation.findDeclaredAttributeValue(attrName))
                    .mapNotNull { AnnotationUtil.getStringAttributeValue(it) }
                    .filter(String::isNotBlank)
                    .toSet()
            }

            val deny = attrValues("deny")
            val view = attrValues("view")
            val modify = attrValues("modify")

            // An annotation that declares only screenId gives no permission object.
            if (deny.isEmpty() && view.isEmpty() && modify.isEmpty()) {
                return null
            }

            return ScreenComponentPermissionPsi(screenId, deny, view, modify)

        }
    }
}
