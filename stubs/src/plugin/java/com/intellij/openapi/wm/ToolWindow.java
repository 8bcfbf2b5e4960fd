// Stand-in for IntelliJ's com.intellij.openapi.wm.ToolWindow (not in kotlin-compiler): a tool window: it holds the content the code adds through its content manager, and its place, availability and visibility.
package com.intellij.openapi.wm;

import com.intellij.openapi.util.Key;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindow {
    Key<Boolean> SHOW_CONTENT_ICON = Key.create("ContentManager.showContentIcon");

    ContentManager getContentManager();

    JComponent getComponent();

    boolean isAvailable();

    void setAvailable(boolean available, Runnable runnable);

    boolean isVisible();

    void show(Runnable runnable);

    void activate(Runnable runnable, boolean autoFocusContents, boolean forced);

    ToolWindowAnchor getAnchor();

    void setAnchor(ToolWindowAnchor anchor, Runnable runnable);

    boolean isSplitMode();

    void setSplitMode(boolean split, Runnable runnable);

    void setIcon(Icon icon);

    void setAutoHide(boolean autoHide);

    boolean isDisposed();
}
