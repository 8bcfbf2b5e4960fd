/*
 * Mutable holder for a permission's id, its config and an optional parent category, which may be
 * null.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionCategory
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig

data class PermissionCreationInfo(var id: String,
                                  var config: SpecificPermissionConfig,
                                  var parentCategory: SpecificPermissionCategory?)
