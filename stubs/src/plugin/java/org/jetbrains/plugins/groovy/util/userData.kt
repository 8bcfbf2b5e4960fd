// Stand-in for the Groovy plug-in's removeUserData (org.jetbrains.plugins.groovy.util), which is not
// served: written from the caller (CacheHolder.reset(key)); it clears the key's value on the holder
// and returns the value it held.
package org.jetbrains.plugins.groovy.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? {
    val value = getUserData(key)
    putUserData(key, null)
    return value
}
