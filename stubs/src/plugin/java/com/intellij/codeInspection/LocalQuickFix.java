// Stand-in for IntelliJ's com.intellij.codeInspection.LocalQuickFix (not in kotlin-compiler): the code's own fix for a problem that it registered; applyFix runs the code's fix.
package com.intellij.codeInspection;

public interface LocalQuickFix extends QuickFix<ProblemDescriptor>, FileModifier {
    LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];
}
