// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionParameters (not in
// kotlin-compiler): the type of a completion request's parameters; the text field completion here passes
// none.
package com.intellij.codeInsight.completion;

public final class CompletionParameters {
    private CompletionParameters() {
    }
}
