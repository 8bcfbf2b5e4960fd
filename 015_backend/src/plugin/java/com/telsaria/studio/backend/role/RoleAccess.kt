/*
 * Models a permission's access as unset, deny or allow, read from a resolved Java enum constant
 * reference.
 */
package com.telsaria.studio.backend.role

import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiReferenceExpression

/**
 * Represents permission's type.
 */
enum class RoleAccess {
    Default,
    DENY,
    ALLOW;

    override fun toString(): String {
        if (this == Default) return ""
        return super.toString()
    }

    companion object {
        fun fromReference(ref: PsiReferenceExpression?): RoleAccess {
            // An unresolved reference, a non-enum target or an unknown constant name all yield
            // Default, which prints as an empty string.
            val name = (ref?.resolve() as? PsiEnumConstant)?.name ?: return Default
            return when (name) {
                "DENY" -> DENY
                "ALLOW" -> ALLOW
                else -> Default
            }
        }
    }
}
