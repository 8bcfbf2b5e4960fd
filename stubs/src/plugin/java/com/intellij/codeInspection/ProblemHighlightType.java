// Stand-in for IntelliJ's com.intellij.codeInspection.ProblemHighlightType (IDE platform, not in
// kotlin-compiler), borrowed by family f for the Groovy inspection visitor: how a problem is shown;
// only the kinds that visitor uses.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
    GENERIC_ERROR_OR_WARNING,
    WARNING
}
