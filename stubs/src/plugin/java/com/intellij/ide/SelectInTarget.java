// Stand-in for IntelliJ's com.intellij.ide.SelectInTarget (not in kotlin-compiler): a place a file can be selected in; the callers only hand it out.
package com.intellij.ide;

public interface SelectInTarget {
}
