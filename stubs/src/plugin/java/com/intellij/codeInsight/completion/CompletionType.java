// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionType (not in kotlin-compiler): the kind of completion a contributor extends.
package com.intellij.codeInsight.completion;

public enum CompletionType {
    BASIC, SMART, CLASS_NAME
}
