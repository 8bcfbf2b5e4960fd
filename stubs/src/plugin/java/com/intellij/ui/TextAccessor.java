// Stand-in for IntelliJ's com.intellij.ui.TextAccessor (not in kotlin-compiler): a component whose text
// can be read and set.
package com.intellij.ui;

public interface TextAccessor {
    void setText(String text);

    String getText();
}
