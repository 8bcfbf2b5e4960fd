@file:JvmName("RolePropertiesEditorPanelKt")

package com.telsaria.studio.intellij.ui.role.properties

import com.jgoodies.binding.value.BindingConverter

// A missing security scope is shown as "GENERIC_UI" and stored back as null
val securityScopeBindingConverter = object : BindingConverter<String, String> {
    override fun targetValue(sourceValue: String?) = sourceValue ?: "GENERIC_UI"

    // Picking "GENERIC_UI" therefore stores null rather than the literal value.
    override fun sourceValue(targetValue: String?) = if (targetValue == "GENERIC_UI") null else targetValue
}
