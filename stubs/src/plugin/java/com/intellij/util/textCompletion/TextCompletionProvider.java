// Stand-in for IntelliJ's com.intellij.util.textCompletion.TextCompletionProvider (not in
// kotlin-compiler): what offers the completions of a TextFieldWithCompletion (the callers only hand it
// on and test its class).
package com.intellij.util.textCompletion;

public interface TextCompletionProvider {
}
