/*
 * Defines a hard reference from a string literal to a localized message property. Its range comes
 * from determineTextRange on the host's original element. resolve asks MessageUtils for the locale
 * property matching the search data. unresolvedMessagePattern names the missing key, and
 * getQuickFixes may offer a GenerateMessageFix.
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

class MessageReference(private val searchData: MessageSearchData,
                       host: PsiLanguageInjectionHost) : PsiReferenceBase<PsiLanguageInjectionHost>(host, host.originalElement.determineTextRange(searchData), false), JavaStringLiteralHardReference {
    /**
     * Created once per reference from the host's project, so every resolve call reuses it.
     */
    private val messageUtils = MessageUtils(host.project)

    override val unresolvedMessagePattern: String
        get() = "Message not found for key \"${searchData.key}\""

    override fun resolve(): PsiElement? {
        return messageUtils.findLocaleProperty(searchData)?.psiElement
    }

    override fun getQuickFixes(): Array<LocalQuickFix> {
        searchData.searchFrom?.let { searchFrom ->
            return when {
                // Main messages never get a fix, and neither does a search origin whose project
                // directory cannot be guessed.
                !searchData.isMainMsg -> {
                    ProjectUtil.guessProjectDir(searchFrom.project)?.let {
                        // A message is offered for generation only when the origin file's path
                        // starts with the project directory path.
                        if (searchFrom.virtualFile.path.startsWith(it.path))
                            arrayOf<LocalQuickFix>(GenerateMessageFix(element, searchData))
                        else
                            LocalQuickFix.EMPTY_ARRAY
                    } ?: LocalQuickFix.EMPTY_ARRAY
                }
                else -> LocalQuickFix.EMPTY_ARRAY
            }
        } ?: return LocalQuickFix.EMPTY_ARRAY
    }
}
