/*
 * Registers Kotlin quick fixes for unresolved references. For each such diagnostic on a simple
 * name reference, the shared factory offers three actions built from that reference:
 * CreateKtEntityFix, CreateKtEnumFix and InjectKtBeanFix.
 */
package com.telsaria.studio.intellij.codeinsight

import com.telsaria.studio.intellij.inspection.fix.CreateKtEntityFix
import com.telsaria.studio.intellij.inspection.fix.CreateKtEnumFix
import com.telsaria.studio.intellij.inspection.fix.InjectKtBeanFix
import com.intellij.codeInsight.intention.IntentionAction
import org.jetbrains.kotlin.diagnostics.Diagnostic
import org.jetbrains.kotlin.diagnostics.Errors
import org.jetbrains.kotlin.idea.quickfix.KotlinIntentionActionsFactory
import org.jetbrains.kotlin.idea.quickfix.QuickFixContributor
import org.jetbrains.kotlin.idea.quickfix.QuickFixes
import org.jetbrains.kotlin.psi.KtNameReferenceExpression

class CubaKtQuickFixContributor : QuickFixContributor {

    override fun registerQuickFixes(quickFixes: QuickFixes) {
        // The factory is a file-level value, so the same instance serves every registration.
        quickFixes.register(Errors.UNRESOLVED_REFERENCE, factory)
    }
}

private val factory = object : KotlinIntentionActionsFactory() {
    override fun doCreateActions(diagnostic: Diagnostic): List<IntentionAction> {
        // Unresolved references whose element is not a KtNameReferenceExpression get no fixes at
        // all.
        val psiElement = diagnostic.psiElement as? KtNameReferenceExpression ?: return emptyList()
        // The list is not filtered here; all three actions are returned for every matching
        // reference.
        return listOf(CreateKtEntityFix(psiElement),
                CreateKtEnumFix(psiElement),
                InjectKtBeanFix(psiElement))
    }
}
