/*
 * Offers a tree action that opens each selected URL node in a browser of the type fixed when the
 * action is built. The action is enabled only in the Cuba tree, and only while a UrlElement node
 * is selected there. When run, it passes the stored browser type to every selected UrlElement.
 */
package com.telsaria.studio.intellij.action.tree;

import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.urls.BrowserType;
import com.telsaria.studio.intellij.ui.cubatree.urls.UrlElement;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class OpenInBrowserAction extends CubaProjectAction {

    /**
     * Set once per instance, so separate menu entries can share this class and differ only in the
     * browser they use.
     */
    private BrowserType browserType;

    public OpenInBrowserAction(String text, BrowserType browserType) {
        super(text);
        this.browserType = browserType;
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Never enabled in the project tree; URL nodes are matched only in the Cuba tree.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, UrlElement.class);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        for (UrlElement element : CubaActionUtil.<UrlElement>getSpecifySelectedNodes(e, UrlElement.class)) {
            element.openInBrowser(browserType);
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
