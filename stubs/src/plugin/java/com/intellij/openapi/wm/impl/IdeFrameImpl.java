// Stand-in for IntelliJ's com.intellij.openapi.wm.impl.IdeFrameImpl (not in kotlin-compiler): a project's frame, a Swing frame.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.IdeFrame;

import javax.swing.JFrame;

public class IdeFrameImpl extends JFrame implements IdeFrame {
    /** Lays the frame out again. */
    public void updateView() {
        revalidate();
        repaint();
    }
}
