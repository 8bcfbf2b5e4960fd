// Stand-in for IntelliJ's com.intellij.usages.Usage (not in kotlin-compiler): a usage shown in the usages view.
package com.intellij.usages;

public interface Usage {
    boolean isValid();
}
