// Stand-in for IntelliJ's com.intellij.ide.actions.ToolWindowMoveAction (not in kotlin-compiler): only its Anchor, the side a tool window may be moved to.
package com.intellij.ide.actions;

public final class ToolWindowMoveAction {
    private ToolWindowMoveAction() {
    }

    public enum Anchor {
        LeftTop, LeftBottom, BottomLeft, BottomRight, RightBottom, RightTop, TopRight, TopLeft
    }
}
