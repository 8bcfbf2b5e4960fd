/*
 * Delegate that forwards every read and write to another mutable property, ignoring thisRef and
 * the delegated property; getter.call and setter.call pass no receiver argument.
 */
package com.telsaria.studio.backend.util.functional

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty

class PropDelegate<T>(
    val anotherProperty: KMutableProperty<T>
) : ReadWriteProperty<Any, T> {

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        return anotherProperty.getter.call() as T
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        anotherProperty.setter.call(value)
    }
}
