// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Anchor (not in kotlin-compiler): the anchor of a Constraints.
package com.intellij.openapi.actionSystem;

public enum Anchor {
    FIRST, LAST, BEFORE, AFTER
}
