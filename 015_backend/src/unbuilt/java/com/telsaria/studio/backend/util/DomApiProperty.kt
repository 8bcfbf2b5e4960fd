/*
 * Property delegate that reads and writes a DOM attribute value, looking the attribute up through
 * the supplier on every access.
 */
package com.telsaria.studio.backend.util

import com.intellij.util.xml.GenericAttributeValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class DomApiProperty<T : Any>(val genericAttributeValue: () -> GenericAttributeValue<T>)
    : ReadWriteProperty<Any, T?> {
    constructor(genericAttributeValue: GenericAttributeValue<T>)
            : this({ genericAttributeValue })

    override fun getValue(thisRef: Any, property: KProperty<*>): T? =
            genericAttributeValue().value

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        // Blank strings, false and null undefine the attribute instead of writing it, so setting
        // false removes the attribute rather than storing false.
        if (value is String && value.isBlank() || value is Boolean && !value || value == null)
            genericAttributeValue().undefine()
        else
            genericAttributeValue().value = value
    }

}
