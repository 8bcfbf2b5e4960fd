/*
 * Wraps the given mutable property reference in a PropDelegate and returns it.
 */
package com.telsaria.studio.backend.util.functional

import kotlin.reflect.KMutableProperty

fun <T> anotherProperty(anotherProperty: KMutableProperty<T>): PropDelegate<T> {
    return PropDelegate(anotherProperty)
}
