/*
 * Pairs a permission id with its config. As a data class, equality compares both fields.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig

data class NodeId(val id: String,
                  val config: SpecificPermissionConfig)
