// Stand-in for IntelliJ's com.intellij.diff.comparison.ComparisonPolicy (IDE platform, not in
// kotlin-compiler): how ComparisonUtil compares two texts; the callers only use IGNORE_WHITESPACES.
package com.intellij.diff.comparison;

public enum ComparisonPolicy {
    IGNORE_WHITESPACES
}
