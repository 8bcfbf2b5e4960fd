/*
 * Registers two basic-completion providers for every PSI element: one for JPQL queries in XML
 * descriptors and one for property names. The pattern matches any position, so each provider has
 * to filter positions itself.
 */
package com.telsaria.studio.intellij.completion;

import com.telsaria.studio.intellij.completion.property.PropertyNameCompletionProvider;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.PlatformPatterns;

public class CubaCompletionContributor extends CompletionContributor {
    public CubaCompletionContributor() {
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new JpqlCompletionProvider());
        extend(CompletionType.BASIC, PlatformPatterns.psiElement(), new PropertyNameCompletionProvider());
    }
}
