/*
 * Lists the four entity operations and maps IDE enum constants onto them by name.
 */
package com.telsaria.studio.backend.role

import com.intellij.psi.PsiEnumConstant

enum class EntityOperation {
    CREATE, UPDATE, READ, DELETE;

    val fqn = "com.telsaria.cuba.security.entity.EntityOp.$name"
    /**
     * Keeps only the enum's simple name before the constant, for example EntityOp.READ.
     */
    val shortName = "${"com.telsaria.cuba.security.entity.EntityOp".substringAfterLast('.')}.$name"

    companion object {
        /**
         * Matches only on the constant's name, ignoring its enum class; any other name gives null.
         */
        fun fromPsi(psi: PsiEnumConstant): EntityOperation? {
            return when (psi.name) {
                "CREATE" -> CREATE
                "UPDATE" -> UPDATE
                "READ" -> READ
                "DELETE" -> DELETE
                else -> null
            }
        }
    }
}
