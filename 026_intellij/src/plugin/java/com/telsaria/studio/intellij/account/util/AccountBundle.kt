/*
 * Resolves localized account messages from one resource bundle. The bundle is cached behind a soft
 * reference, so memory pressure can reclaim it and the next lookup reloads it.
 */
package com.telsaria.studio.intellij.account.util

import com.intellij.CommonBundle
import com.intellij.reference.SoftReference
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.PropertyKey
import java.lang.ref.Reference
import java.util.ResourceBundle

object AccountBundle{
    @NonNls
    private const val BUNDLE = "messages.AccountBundle"

    private var ourBundle: Reference<ResourceBundle>? = null

    private val bundle: ResourceBundle
        get() {
            // The local variable holds a strong reference, so the bundle cannot be cleared between
            // caching and return. getBundle throws rather than returning null.
            var bundle: ResourceBundle? = SoftReference.dereference<ResourceBundle>(ourBundle)
            if (bundle == null) {
                bundle = ResourceBundle.getBundle(BUNDLE)
                ourBundle = java.lang.ref.SoftReference(bundle)
            }
            return bundle!!
        }

    @JvmStatic
    fun message(
        @PropertyKey(resourceBundle = BUNDLE) key: String,
        vararg params: Any
    ): @NotNull String {
        return CommonBundle.message(bundle, key, *params)
    }
}
