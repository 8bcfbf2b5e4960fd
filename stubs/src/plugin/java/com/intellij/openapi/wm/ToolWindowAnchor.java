// Stand-in for IntelliJ's com.intellij.openapi.wm.ToolWindowAnchor (not in kotlin-compiler): the side of the frame a tool window sits on.
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
    public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");
    public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

    private final String text;

    private ToolWindowAnchor(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
