// Stand-in for IntelliJ's property delegate propComponentProperty (com.intellij.ide.util), which
// kotlin-compiler lacks: written from the callers. kotlin-compiler's PropertiesComponent has no
// string setter, so the value is kept for the running application only; until it is set, the
// default value is read.
package com.intellij.ide.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun propComponentProperty(defaultValue: String): ReadWriteProperty<Any, String> =
        object : ReadWriteProperty<Any, String> {
            private var value = defaultValue

            override fun getValue(thisRef: Any, property: KProperty<*>): String = value

            override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
                this.value = value
            }
        }
