package com.telsaria.studio.intellij.welcome;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The welcome screen's icon link: an action shown by its icon that opens its address in the browser.
 */
class IconLinkAction extends AnAction {

    private final String href;

    IconLinkAction(Icon icon, String href) {
        super(icon);
        this.href = href;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        BrowserUtil.browse(href);
    }
}
