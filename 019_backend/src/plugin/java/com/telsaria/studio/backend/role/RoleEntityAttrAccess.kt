/*
 * Turns a PSI reference to an enum constant into an access level, matching by the constant's
 * simple name only.
 */
package com.telsaria.studio.backend.role

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiReferenceExpression

enum class RoleEntityAttrAccess {
    Default,
    DENY,
    VIEW,
    MODIFY;

    companion object {
        fun fromReference(ref: PsiReferenceExpression?): RoleEntityAttrAccess {
            // A null reference, one that fails to resolve, one that resolves to something other
            // than an enum constant, or an unlisted name all give Default.
            return when ((ref?.resolve() as? PsiEnumConstant)?.name) {
                "MODIFY" -> MODIFY
                "DENY" -> DENY
                "VIEW" -> VIEW
                else -> Default
            }
        }
    }

    override fun toString(): String {
        return if(this == Default) "" else super.toString()
    }
}
