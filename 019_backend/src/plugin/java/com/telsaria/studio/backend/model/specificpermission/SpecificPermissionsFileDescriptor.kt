/*
 * Binds XML files whose root tag is permission-config in the given schema namespace to the
 * PermissionConfigRootItem DOM model.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.DomFileDescription

class SpecificPermissionsFileDescriptor : DomFileDescription<PermissionConfigRootItem>(
        PermissionConfigRootItem::class.java,
        "permission-config",
        "http://schemas.telsaria.com/cuba/permissions.xsd"
)
