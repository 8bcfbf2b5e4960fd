// Stand-in for IntelliJ's com.intellij.codeInsight.intention.IntentionActionWithOptions (not in
// kotlin-compiler): the type of an editor notification panel's intention; its callers return null.
package com.intellij.codeInsight.intention;

public interface IntentionActionWithOptions {
}
