/*
 * Shared helpers for message references: one builds a MessageReference per directory of a named
 * message package, the other picks the text range a reference covers.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.message.MessageSearchData
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference

internal val javaDirectoryService: JavaDirectoryService = JavaDirectoryService.getInstance()

internal fun PsiLanguageInjectionHost.createReferencesForPackKeyPair(messagePack: String, key: String,
                                                              rawKey: String? = null): Array<PsiReference> {
    val  aPackage = JavaPsiFacade.getInstance(project).findPackage(messagePack)
    // An unknown package yields an empty array; a package spread over several directories yields
    // one reference per directory, all for the same key.
    return if (aPackage != null) {
        val searchData = aPackage.directories.map { directory ->
            MessageSearchData(key, directory, emptySet(), 0, rawKey?.length ?: key.length, false)
        }
        val psiElement = this
        searchData.map { data -> MessageReference(data, psiElement) }.toTypedArray()
    } else PsiReference.EMPTY_ARRAY
}

internal fun PsiElement.determineTextRange(searchData: MessageSearchData): TextRange {
        // Recorded key offsets shift by one past the opening quote, e.g. keyStart 0 and keyEnd 5
        // give range 1..6; if either is -1 the element's whole value range is used.
        return if (searchData.keyStart != -1 && searchData.keyEnd != -1) {
            TextRange(searchData.keyStart + 1, searchData.keyEnd + 1)//do not forget about quote!
        } else {
            ElementManipulators.getValueTextRange(this)
        }
}
