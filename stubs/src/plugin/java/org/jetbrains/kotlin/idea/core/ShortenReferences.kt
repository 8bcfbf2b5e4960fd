// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.core.ShortenReferences (not in
// kotlin-compiler): only DEFAULT.process, which the callers use. Shortening a qualified name safely
// needs the IDE's resolve of the file's scope, which the host does not give: process leaves the
// element as it is (qualified names stay qualified, which is valid source) and returns it.
package org.jetbrains.kotlin.idea.core

import org.jetbrains.kotlin.psi.KtElement

class ShortenReferences private constructor() {

    fun process(element: KtElement): KtElement = element

    companion object {
        @JvmField
        val DEFAULT = ShortenReferences()
    }
}
