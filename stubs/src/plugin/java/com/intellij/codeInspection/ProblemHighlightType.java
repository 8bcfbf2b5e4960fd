// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemHighlightType (not in kotlin-compiler): how a registered problem is shown.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
    GENERIC_ERROR_OR_WARNING,
    GENERIC_ERROR,
    WARNING,
    ERROR,
    WEAK_WARNING,
    LIKE_UNKNOWN_SYMBOL,
    LIKE_UNUSED_SYMBOL,
    LIKE_DEPRECATED,
    INFORMATION
}
