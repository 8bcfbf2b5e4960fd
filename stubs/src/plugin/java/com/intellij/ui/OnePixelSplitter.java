// Stand-in for IntelliJ's com.intellij.ui.OnePixelSplitter (not in kotlin-compiler): a JBSplitter with a
// one-pixel divider.
package com.intellij.ui;

public class OnePixelSplitter extends JBSplitter {
    public OnePixelSplitter() {
        super();
        setDividerSize();
    }

    public OnePixelSplitter(boolean vertical) {
        super(vertical);
        setDividerSize();
    }

    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical, proportion);
        setDividerSize();
    }

    public OnePixelSplitter(boolean vertical, float proportion, float minProp, float maxProp) {
        super(vertical, proportion, minProp, maxProp);
        setDividerSize();
    }

    public OnePixelSplitter(boolean vertical, String proportionKey, float defaultProportion) {
        super(vertical, proportionKey, defaultProportion);
        setDividerSize();
    }

    private void setDividerSize() {
        for (java.awt.Component c : getComponents()) {
            if (c instanceof javax.swing.JSplitPane) {
                ((javax.swing.JSplitPane) c).setDividerSize(1);
            }
        }
    }
}
