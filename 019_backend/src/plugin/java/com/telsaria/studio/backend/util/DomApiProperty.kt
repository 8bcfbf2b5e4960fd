/*
 * Exposes a DOM attribute as a Kotlin delegated property: reads return the attribute's value, and
 * writes either set it or remove it.
 */
package com.telsaria.studio.backend.util

import com.intellij.util.xml.GenericAttributeValue
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class DomApiProperty<T> (
        val genericAttributeValue: () -> GenericAttributeValue<T>
) : ReadWriteProperty<Any, T?> {

    constructor(instance: GenericAttributeValue<T>) : this({ instance });

    override fun getValue(thisRef: Any, property: KProperty<*>): T? {
        return genericAttributeValue().value
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        // Blank strings, false and null undefine the attribute instead of writing it, so false
        // leaves no attribute.
        if (value is String && value.isBlank() || value is Boolean && !value == true || value == null) {
            genericAttributeValue().undefine()
        } else {
            genericAttributeValue().value = value
        }
    }
}
