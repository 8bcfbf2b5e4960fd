/*
 * Runnable that, when run, adds or replaces a named argument on a Kotlin annotation entry and then
 * shortens references.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.telsaria.studio.backend.kotlin.shortenReferences
import org.jetbrains.kotlin.psi.KtAnnotationEntry

internal class AddAttributeToAnnotationRunnable(
        private val annotation: KtAnnotationEntry,
        private val attrName: String,
        private val attrValue: String
) : Runnable {
    override fun run() {
        // The shortening runs on what addOrReplaceArgument returns, not on the annotation itself.
        annotation.addOrReplaceArgument(attrName, attrValue).shortenReferences()
    }
}
