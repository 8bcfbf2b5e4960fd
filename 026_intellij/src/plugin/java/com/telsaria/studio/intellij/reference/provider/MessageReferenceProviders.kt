/*
 * Shared helpers that turn a pack name and a key into MessageReference objects and work out where
 * in the literal each reference's text sits.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.message.MessageSearchData
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference

val javaDirectoryService = JavaDirectoryService.getInstance()

fun createReferencesForPackKeyPair(host: PsiLanguageInjectionHost,
                                   messagePack: String,
                                   key: String,
                                   rawKey: String? = null): Array<PsiReference> {

    val facade = JavaPsiFacade.getInstance(host.project)
    val pp = facade.findPackage(messagePack) ?: return PsiReference.EMPTY_ARRAY

    val keyStart = 0
    val keyEnd = rawKey?.length ?: key.length
    // Keeps only pack directories whose module equals the host's; two null modules compare equal,
    // so such a directory is kept. Each directory gets search data spanning 0 to the key length,
    // with the main-message flag false.
    return pp.directories.filter { ModuleUtil.findModuleForPsiElement(it) == ModuleUtil.findModuleForPsiElement(host) }
            .map { MessageSearchData(key, it, emptySet(), keyStart, keyEnd, false) }
            .map { MessageReference(it, host) }
            .toTypedArray()
}

fun determineTextRange(element: PsiElement, searchData: MessageSearchData): TextRange {
    // Offsets shift by one to skip the opening quote: key "greeting" with keyStart 0 and keyEnd 8
    // gives TextRange(1, 9). A -1 at either end falls back to the literal's whole value range.
    return if (searchData.keyStart != -1 && searchData.keyEnd != -1)
        TextRange(searchData.keyStart + 1, searchData.keyEnd + 1)
    else ElementManipulators.getValueTextRange(element)
}
