/*
 * Finds the first SpecificPermission whose id equals the reference's permissionId;
 * FindFirstProcessor keeps that match and stops processing.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.intellij.util.CommonProcessors

class SpecificPermissionReferenceResolveProcessor(private val reference: SpecificPermissionReference) : CommonProcessors.FindFirstProcessor<SpecificPermission>() {
    override fun accept(t: SpecificPermission): Boolean {
        // Only id equality decides a match.
        return t.id == reference.permissionId
    }
}
