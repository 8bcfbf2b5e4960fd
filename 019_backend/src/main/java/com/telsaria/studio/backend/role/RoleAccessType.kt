/*
 * Maps five role access kinds to the fully qualified names that tie a role method to its
 * permissions: the method name, the type it returns, the single access annotation and the
 * annotation that groups several of them. Each constant only holds these four fixed strings, kept
 * in constructor order.
 */
package com.telsaria.studio.backend.role

/**
 * The access methods of an annotated role class: each one is overridden in the role and carries
 * its access annotations, grouped in a container annotation when there are several.
 */
enum class RoleAccessType(
    val methodName: String,
    val returnTypeFqn: String,
    val annotationFqn: String,
    val containerAnnotation: String
) {
    /**
     * In every constant, the container annotation is the single annotation's name plus
     * "Container", and the method name is the constant name with a lower-case first letter.
     */
    EntityPermissions(
        "entityPermissions",
        "com.telsaria.cuba.security.role.EntityPermissionsContainer",
        "com.telsaria.cuba.security.app.role.annotation.EntityAccess",
        "com.telsaria.cuba.security.app.role.annotation.EntityAccessContainer"
    ),
    EntityAttributePermissions(
        "entityAttributePermissions",
        "com.telsaria.cuba.security.role.EntityAttributePermissionsContainer",
        "com.telsaria.cuba.security.app.role.annotation.EntityAttributeAccess",
        "com.telsaria.cuba.security.app.role.annotation.EntityAttributeAccessContainer"
    ),
    SpecificPermissions(
        "specificPermissions",
        "com.telsaria.cuba.security.role.SpecificPermissionsContainer",
        "com.telsaria.cuba.security.app.role.annotation.SpecificAccess",
        "com.telsaria.cuba.security.app.role.annotation.SpecificAccessContainer"
    ),
    ScreenPermissions(
        "screenPermissions",
        "com.telsaria.cuba.security.role.ScreenPermissionsContainer",
        "com.telsaria.cuba.security.app.role.annotation.ScreenAccess",
        "com.telsaria.cuba.security.app.role.annotation.ScreenAccessContainer"
    ),
    /**
     * Screen component access has its own method, return type and annotation pair, separate from
     * screen access above.
     */
    ScreenComponentPermissions(
        "screenComponentPermissions",
        "com.telsaria.cuba.security.role.ScreenComponentPermissionsContainer",
        "com.telsaria.cuba.security.app.role.annotation.ScreenComponentAccess",
        "com.telsaria.cuba.security.app.role.annotation.ScreenComponentAccessContainer"
    )
}
