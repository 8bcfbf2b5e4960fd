// Stand-in for IntelliJ's com.intellij.ui.SimpleColoredRenderer (not in kotlin-compiler): the coloured
// fragment component that renderers built on it fill cell by cell.
package com.intellij.ui;

public class SimpleColoredRenderer extends SimpleColoredComponent {
}
