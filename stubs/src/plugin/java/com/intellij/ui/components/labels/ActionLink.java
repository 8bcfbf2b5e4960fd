// Stand-in for IntelliJ's com.intellij.ui.components.labels.ActionLink (not in kotlin-compiler): a link
// label that performs the code's action when clicked, with an event whose context component is the link.
package com.intellij.ui.components.labels;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ActionLink extends LinkLabel<Object> {
    public ActionLink(String text, AnAction action) {
        super(text, null);
        setListener((source, data) -> action.actionPerformed(AnActionEvent.createFromDataContext("ActionLink", null,
                dataId -> "contextComponent".equals(dataId) ? this : null)), null);
    }
}
