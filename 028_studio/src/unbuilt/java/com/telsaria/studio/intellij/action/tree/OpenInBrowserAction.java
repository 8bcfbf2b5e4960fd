/*
 * Opens URL nodes in the browser type chosen when the action was created. The action is never
 * enabled in the project tree, and in the CUBA tree it depends on UrlElement nodes being selected.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.urls.BrowserType;
import com.telsaria.studio.intellij.ui.cubatree.urls.UrlElement;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class OpenInBrowserAction extends CubaProjectAction {

    /**
     * Set only in the constructor, so each menu entry always opens the same kind of browser.
     */
    private BrowserType browserType;

    public OpenInBrowserAction(String text, BrowserType browserType) {
        super(text);
        this.browserType = browserType;
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, UrlElement.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The lookup is typed by UrlElement, so each returned node is opened directly with this
        // action's browser type.
        for (UrlElement urlElement : CubaActionUtil.getSpecifySelectedNodes(e, UrlElement.class)) {
            urlElement.openInBrowser(browserType);
        }
    }

}
