/*
 * Represents one message-key reference inside a string literal and resolves it to a localized
 * property. The text range is fixed at construction from the search data, and resolution goes
 * through MessageUtils. An unresolved key may offer a quick fix that generates the message.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.message.MessageSearchData
import com.telsaria.studio.intellij.annotation.JavaStringLiteralHardReference
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix
import com.telsaria.studio.intellij.util.message.MessageUtils
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceBase

/**
 * The false argument makes the reference hard rather than soft, so an unresolved key is reported
 * with the pattern below.
 */
class MessageReference(private val searchData: MessageSearchData,
                       host: PsiLanguageInjectionHost)
    : PsiReferenceBase<PsiLanguageInjectionHost>(host, determineTextRange(host.originalElement, searchData), false), JavaStringLiteralHardReference {

    private val messageUtils = MessageUtils(host.project)

    override fun getUnresolvedMessagePattern(): String = "Message not found for key \"${searchData.key}\""

    override fun resolve(): PsiElement? {
        return messageUtils.findLocaleProperty(searchData)?.psiElement
    }

    /**
     * Offers GenerateMessageFix only for non-main messages whose search directory path starts with
     * the guessed project directory path. Library locations, a missing project directory, or a
     * missing searchFrom give no fix.
     */
    override fun getQuickFixes(): Array<LocalQuickFix> {
        val searchFrom = searchData.searchFrom
        return when {
            searchData.isMainMsg -> {
                LocalQuickFix.EMPTY_ARRAY
            }
            searchFrom != null -> {
                val project = searchFrom.project
                val projectDir = ProjectUtil.guessProjectDir(project) ?: return LocalQuickFix.EMPTY_ARRAY
                if (searchFrom.virtualFile.path.startsWith(projectDir.path)) {
                    arrayOf(GenerateMessageFix(element, searchData))
                } else {
                    LocalQuickFix.EMPTY_ARRAY
                }
            }
            else -> {
                LocalQuickFix.EMPTY_ARRAY
            }
        }
    }
}
