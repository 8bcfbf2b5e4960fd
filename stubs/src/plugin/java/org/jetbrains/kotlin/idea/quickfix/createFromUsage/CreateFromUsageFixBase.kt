// Stand-in for the Kotlin IDE plug-in's CreateFromUsageFixBase (org.jetbrains.kotlin.idea.quickfix.createFromUsage,
// not in kotlin-compiler): the base of a fix that creates what an unresolved element names; the callers
// give its text and action.
package org.jetbrains.kotlin.idea.quickfix.createFromUsage

import org.jetbrains.kotlin.idea.quickfix.KotlinQuickFixAction
import org.jetbrains.kotlin.psi.KtElement

abstract class CreateFromUsageFixBase<T : KtElement>(element: T) : KotlinQuickFixAction<T>(element) {
    override fun getFamilyName(): String = "Create from usage"
}
