// Stand-in for IntelliJ's com.intellij.openapi.wm.ex.ToolWindowEx (not in kotlin-compiler): a tool window's extended interface: its title actions and width.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindow;

public interface ToolWindowEx extends ToolWindow {
    void setTitleActions(AnAction... actions);

    void setAdditionalGearActions(ActionGroup additionalGearActions);

    void stretchWidth(int value);

    void setUseLastFocusedOnActivation(boolean focus);
}
