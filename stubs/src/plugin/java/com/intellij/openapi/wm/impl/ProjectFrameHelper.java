// Stand-in for IntelliJ's com.intellij.openapi.wm.impl.ProjectFrameHelper (not in kotlin-compiler): the helper that wraps a project's frame.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.wm.IdeFrame;

public class ProjectFrameHelper implements IdeFrame {
    private final IdeFrameImpl frame;

    public ProjectFrameHelper(IdeFrameImpl frame) {
        this.frame = frame;
    }

    public IdeFrameImpl getFrame() {
        return frame;
    }
}
