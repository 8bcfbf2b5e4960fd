// Stand-in for IntelliJ's com.intellij.codeInspection.LocalQuickFix (IDE platform, not in
// kotlin-compiler), borrowed by family f for the Groovy inspection visitor, which only carries the fixes
// a problem is registered with.
package com.intellij.codeInspection;

public interface LocalQuickFix {
}
