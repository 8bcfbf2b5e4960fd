// Stand-in for the Kotlin IDE plug-in's quick-fix registry (org.jetbrains.kotlin.idea.quickfix
// KotlinIntentionActionsFactory, QuickFixes, QuickFixContributor; not in kotlin-compiler): a contributor
// (extension org.jetbrains.kotlin.quickFixContributor) registers factories for compiler diagnostics, and a
// factory makes the fixes of one diagnostic.
package org.jetbrains.kotlin.idea.quickfix

import com.intellij.codeInsight.intention.IntentionAction
import org.jetbrains.kotlin.diagnostics.Diagnostic
import org.jetbrains.kotlin.diagnostics.DiagnosticFactory

abstract class KotlinIntentionActionsFactory {
    protected abstract fun doCreateActions(diagnostic: Diagnostic): List<IntentionAction>

    fun createActions(diagnostic: Diagnostic): List<IntentionAction> = doCreateActions(diagnostic)
}

class QuickFixes {
    private val factories = LinkedHashMap<DiagnosticFactory<*>, MutableList<KotlinIntentionActionsFactory>>()

    fun register(diagnosticFactory: DiagnosticFactory<*>, vararg factory: KotlinIntentionActionsFactory) {
        factories.getOrPut(diagnosticFactory) { ArrayList() }.addAll(factory)
    }

    fun getActionFactories(diagnosticFactory: DiagnosticFactory<*>): List<KotlinIntentionActionsFactory> =
            factories[diagnosticFactory] ?: emptyList()
}

interface QuickFixContributor {
    fun registerQuickFixes(quickFixes: QuickFixes)
}
