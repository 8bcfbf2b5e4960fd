// Stand-in for IntelliJ's com.intellij.ui.DumbAwareActionButton (not in kotlin-compiler): an
// AnActionButton that stays available while indexes are built.
package com.intellij.ui;

import javax.swing.Icon;

import com.intellij.openapi.project.DumbAware;

public abstract class DumbAwareActionButton extends AnActionButton implements DumbAware {
    public DumbAwareActionButton() {
    }

    public DumbAwareActionButton(String text) {
        super(text);
    }

    public DumbAwareActionButton(String text, Icon icon) {
        super(text, icon);
    }

    public DumbAwareActionButton(String text, String description, Icon icon) {
        super(text, description, icon);
    }
}
