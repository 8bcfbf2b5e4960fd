// Stand-in for IntelliJ's com.intellij.ui.CheckBoxListListener (not in kotlin-compiler): the code's handler
// for a check box of a CheckBoxList being checked or unchecked.
package com.intellij.ui;

public interface CheckBoxListListener {
    void checkBoxSelectionChanged(int index, boolean value);
}
