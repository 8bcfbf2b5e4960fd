// Stand-in for IntelliJ's com.intellij.psi.LanguageInjector (IDE platform, not in kotlin-compiler):
// an extension (com.intellij.languageInjector) that tells where a host element (a string literal, an
// XML text) holds text of another language.
package com.intellij.psi;

public interface LanguageInjector {

    void getLanguagesToInject(PsiLanguageInjectionHost host, InjectedLanguagePlaces injectionPlacesRegistrar);
}
