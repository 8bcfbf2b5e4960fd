// Stand-in for IntelliJ's com.intellij.psi.InjectedLanguagePlaces (IDE platform, not in
// kotlin-compiler): where a LanguageInjector puts a language inside a host element.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.util.TextRange;

public interface InjectedLanguagePlaces {

    /** Injects the language over the range of the host, with text put before and after it. */
    void addPlace(Language language, TextRange rangeInsideHost, String prefix, String suffix);
}
