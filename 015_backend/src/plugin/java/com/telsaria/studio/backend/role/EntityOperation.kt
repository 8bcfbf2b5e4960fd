package com.telsaria.studio.backend.role

import com.intellij.psi.PsiEnumConstant

/**
 * Bundle of enum constant and string representation.
 */
enum class EntityOperation {
    /**
     * Each constant name feeds fqn and shortName. For example, READ gives the shortName
     * "EntityOp.READ".
     */
    CREATE,
    UPDATE,
    READ,
    DELETE;

    /**
     * Returns fully qualified name of this entity operation.
     */
    val fqn = "com.telsaria.cuba.security.entity.EntityOp.$name"

    /**
     * Returns the [EntityOp] short name representation.
     */
    val shortName = "com.telsaria.cuba.security.entity.EntityOp".substringAfterLast('.') + '.' + name

    /**
     * fromPsi compares only the constant's name, not the enum class that declares it.
     */
    companion object {
        /**
         * Converts [PsiEnumConstant] to [EntityOperation] or null if it cannot be recognized.
         */
        fun fromPsi(psi: PsiEnumConstant): EntityOperation? = when (psi.name) {
            "UPDATE" -> UPDATE
            "READ" -> READ
            "CREATE" -> CREATE
            "DELETE" -> DELETE
            else -> null
        }
    }
}
