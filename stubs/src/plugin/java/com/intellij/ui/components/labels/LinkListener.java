// Stand-in for IntelliJ's com.intellij.ui.components.labels.LinkListener (not in kotlin-compiler): the
// code's handler for a click on a LinkLabel, handed the label and its data.
package com.intellij.ui.components.labels;

public interface LinkListener<T> {
    void linkSelected(LinkLabel<T> source, T linkData);
}
