/*
 * Factory that wraps the given mutable property reference in a new PropDelegate.
 */
package com.telsaria.studio.backend.util.functional

import kotlin.reflect.KMutableProperty

fun <T> anotherProperty(anotherProperty: KMutableProperty<T>): PropDelegate<T> {
    return PropDelegate<T>(anotherProperty)
}
