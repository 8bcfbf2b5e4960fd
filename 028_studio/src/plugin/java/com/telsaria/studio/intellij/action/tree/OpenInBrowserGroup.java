/*
 * Offers a fixed menu with two ways to open URL nodes, in the default browser or in the embedded
 * one. Each choice is an OpenInBrowserAction bound to its BrowserType, and the group itself
 * carries the CUBA icon.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionGroup;
import com.telsaria.studio.intellij.ui.cubatree.urls.BrowserType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenInBrowserGroup extends CubaActionGroup {

    public OpenInBrowserGroup() {
        super(CubaTreeBundle.message("Urls.browser.name"),
                null,
                CubaIcons.Cuba);
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        // A new pair of actions is built on each call, whether or not an event is passed. The
        // array order sets the menu order, so the default browser comes first.
        return new AnAction[] {
                new OpenInBrowserAction(CubaTreeBundle.message("Urls.browser.default.name"), BrowserType.DEFAULT),
                new OpenInBrowserAction(CubaTreeBundle.message("Urls.browser.embedded.name"), BrowserType.EMBEDDED)
        };
    }

}
