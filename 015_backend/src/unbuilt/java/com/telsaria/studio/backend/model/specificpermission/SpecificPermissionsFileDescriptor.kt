/*
 * Binds XML files with the root tag permission-config in the given namespace to the
 * PermissionConfigRootItem DOM model.
 */
package com.telsaria.studio.backend.model.specificpermission

import com.intellij.util.xml.DomFileDescription

class SpecificPermissionsFileDescriptor :
        DomFileDescription<PermissionConfigRootItem>(PermissionConfigRootItem::class.java, "permission-config", "http://schemas.telsaria.com/cuba/permissions.xsd")
