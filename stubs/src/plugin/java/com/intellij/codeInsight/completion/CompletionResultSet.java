// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionResultSet (IDE platform, not in
// kotlin-compiler): the variants a completion collects (borrowed minimal: only the type that
// TextFieldCompletionProvider names; the owner of completion gives its members).
package com.intellij.codeInsight.completion;

public abstract class CompletionResultSet {
}
