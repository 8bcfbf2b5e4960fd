/*
 * Looks up localized account messages in a resource bundle that is cached behind a soft reference.
 * The garbage collector can reclaim the bundle under memory pressure, and it is loaded again on
 * the next access.
 */
package com.telsaria.studio.intellij.account.util

import com.intellij.CommonBundle
import com.intellij.reference.SoftReference
import java.lang.ref.Reference
import java.util.ResourceBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

object AccountBundle {
    private var ourBundle: Reference<ResourceBundle>? = null

    @NonNls
    private const val BUNDLE = "messages.AccountBundle"

    private val bundle: ResourceBundle
        get() {
            // Dereferencing yields null both before the first load and after the collector clears
            // the cached bundle, and either case triggers a fresh load.
            var bundle: ResourceBundle? = SoftReference.dereference(ourBundle)
            if (bundle == null) {
                bundle = ResourceBundle.getBundle("messages.AccountBundle")
                ourBundle = java.lang.ref.SoftReference(bundle)
            }
            return bundle!!
        }

    fun message(@PropertyKey(resourceBundle = "messages.AccountBundle") key: String, vararg params: Any): String =
            CommonBundle.message(bundle, key, *params)
}
