/*
 * Converts a bound nullable scope string: null is shown as "GENERIC_UI", and "GENERIC_UI" is
 * written back as null, so the round trip holds.
 */
package com.telsaria.studio.intellij.ui.role.properties

import com.jgoodies.binding.value.BindingConverter

class SecurityScopeBindingConverter : BindingConverter<String?, String?> {

    override fun targetValue(sourceValue: String?): String {
        return sourceValue ?: "GENERIC_UI"
    }

    override fun sourceValue(targetValue: String?): String? {
        return when (targetValue) {
            "GENERIC_UI" -> null
            else -> targetValue
        }
    }
}
