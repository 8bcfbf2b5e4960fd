/*
 * Forwards reads and writes of a delegated property to another mutable property's getter and
 * setter through reflection.
 */
package com.telsaria.studio.backend.util.functional

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty

public class PropDelegate<T : Any?>(public val anotherProperty: KMutableProperty<T>) : ReadWriteProperty<Any, T> {

    /**
     * thisRef is ignored and call() passes no receiver, so anotherProperty must not need one.
     */
    override public fun getValue(thisRef: Any, property: KProperty<*>): T = anotherProperty.getter.call()

    override public fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        anotherProperty.setter.call(value)
    }

}
