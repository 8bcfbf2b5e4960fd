// Stand-in for IntelliJ's com.intellij.ui.CheckedTreeNode (not in kotlin-compiler): a Swing tree node with
// a checked and an enabled state, as a CheckboxTree shows it.
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class CheckedTreeNode extends DefaultMutableTreeNode {
    protected boolean isChecked = true;
    private boolean enabled = true;

    public CheckedTreeNode() {
    }

    public CheckedTreeNode(Object userObject) {
        super(userObject);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
