/*
 * Declares the entity safe-delete delegate as an application service, and getInstance resolves the
 * registered implementation through service().
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.intellij.openapi.components.service
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate

interface EntitySafeDeleteService : SafeDeleteProcessorDelegate {

    companion object {
        fun getInstance(): EntitySafeDeleteService = service()
    }
}
