// Stand-in for IntelliJ's com.intellij.openapi.wm.ex.LayoutFocusTraversalPolicyExt (not in kotlin-compiler): Swing's layout focus traversal policy, which the code's policies extend.
package com.intellij.openapi.wm.ex;

import javax.swing.LayoutFocusTraversalPolicy;

public class LayoutFocusTraversalPolicyExt extends LayoutFocusTraversalPolicy {
}
