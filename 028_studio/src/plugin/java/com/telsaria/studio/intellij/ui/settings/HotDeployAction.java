/*
 * Toolbar action that hands both its enabled state and its click to callbacks given at
 * construction. update asks the supplier each time the toolbar refreshes, and actionPerformed runs
 * the runnable.
 */
package com.telsaria.studio.intellij.ui.settings;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Supplier;

import javax.swing.Icon;

class HotDeployAction extends AnAction {
    final Supplier enabled;
    final Runnable action;
    final HotDeployConfiguration owner;

    HotDeployAction(HotDeployConfiguration owner, String txt, String desc, Icon icon, Supplier enabled, Runnable
            action) {
        super(txt, desc, icon);
        this.owner = owner;
        this.enabled = enabled;
        this.action = action;
    }

    @Override
    public void update(AnActionEvent e) {
        super.update(e);
        // The supplier must return a Boolean. Any other type fails the cast, and a null result
        // fails on unboxing.
        e.getPresentation().setEnabled((Boolean) enabled.get());
    }

    @Override
    public void actionPerformed(final AnActionEvent event) {
        action.run();
    }
}
