// Stand-in for IntelliJ's com.intellij.ui.components.JBLabel (IDE platform, not in kotlin-compiler):
// a plain Swing JLabel (whether it is copyable or wraps its text is only kept).
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
    private boolean copyable;
    private boolean allowAutoWrapping;

    public JBLabel() {
        super();
    }

    public JBLabel(String text) {
        super(text);
    }

    public JBLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public JBLabel(Icon icon) {
        super(icon);
    }

    public JBLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    public JBLabel setCopyable(boolean copyable) {
        this.copyable = copyable;
        return this;
    }

    public boolean isCopyable() {
        return copyable;
    }

    public JBLabel setAllowAutoWrapping(boolean allow) {
        this.allowAutoWrapping = allow;
        return this;
    }

    public boolean isAllowAutoWrapping() {
        return allowAutoWrapping;
    }
}
