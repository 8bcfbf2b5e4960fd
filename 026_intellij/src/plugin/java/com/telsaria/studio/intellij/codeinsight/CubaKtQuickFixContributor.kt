/*
 * Registers a Kotlin quick-fix factory for unresolved-reference errors, so that the IDE offers
 * CUBA-specific fixes on such names. The contributor gives the registry one shared factory object.
 * For each diagnostic, the factory checks the element under it and builds fix actions only when
 * that element is a name reference expression.
 */
package com.telsaria.studio.intellij.codeinsight

import com.telsaria.studio.intellij.inspection.fix.CreateKtEntityFix
import com.telsaria.studio.intellij.inspection.fix.CreateKtEnumFix
import com.telsaria.studio.intellij.inspection.fix.InjectKtBeanFix
import com.intellij.codeInsight.intention.IntentionAction
import org.jetbrains.kotlin.diagnostics.Diagnostic
import org.jetbrains.kotlin.diagnostics.DiagnosticFactory
import org.jetbrains.kotlin.diagnostics.Errors
import org.jetbrains.kotlin.idea.quickfix.KotlinIntentionActionsFactory
import org.jetbrains.kotlin.idea.quickfix.QuickFixContributor
import org.jetbrains.kotlin.idea.quickfix.QuickFixes
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtSimpleNameExpression

@Suppress("UNCHECKED_CAST")
class CubaKtQuickFixContributor : QuickFixContributor {
    override fun registerQuickFixes(quickFixes: QuickFixes) {
        quickFixes.register(Errors.UNRESOLVED_REFERENCE as DiagnosticFactory<*>, factory)
    }
}

// Offers CUBA-specific fixes for unresolved name references
private val factory = object : KotlinIntentionActionsFactory() {

    override fun doCreateActions(diagnostic: Diagnostic): List<IntentionAction> {
        // Any other element type under the diagnostic yields an empty list, so no fix is offered.
        val expression = diagnostic.psiElement as? KtNameReferenceExpression ?: return emptyList()
        // All three fixes are built for the same expression and offered together.
        return listOf(CreateKtEntityFix(expression), CreateKtEnumFix(expression), InjectKtBeanFix(expression))
    }
}
