// Stand-in for IntelliJ's com.intellij.openapi.wm.IdeFrame (not in kotlin-compiler): a project's frame, as the window manager hands it out.
package com.intellij.openapi.wm;

public interface IdeFrame {
}
