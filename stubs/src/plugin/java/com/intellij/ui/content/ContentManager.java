// Stand-in for IntelliJ's com.intellij.ui.content.ContentManager (not in kotlin-compiler): the contents of a tool window, which the code adds and removes.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface ContentManager {
    void addContent(Content content);

    Content[] getContents();

    boolean removeContent(Content content, boolean dispose);

    /** The panel that shows the contents. */
    JComponent getComponent();
}
