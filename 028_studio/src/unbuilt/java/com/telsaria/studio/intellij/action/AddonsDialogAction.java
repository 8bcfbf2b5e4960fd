/*
 * Base for actions that open the app components dialog. Descriptors are fetched through
 * HTTPDescriptorsProvider on a pooled thread, then the dialog is built and shown on the UI thread,
 * opening at the tab chosen by initTabIndex.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.intellij.appcomponents.HTTPDescriptorsProvider;
import com.telsaria.studio.intellij.appcomponents.MarketplaceDescriptorsProvider;
import com.telsaria.studio.intellij.ui.appcomponents.AppComponentsUiManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enhances base action with marketplace panel creation.
 */
public abstract class AddonsDialogAction extends CubaProjectAction {
    public AddonsDialogAction() {
    }

    public AddonsDialogAction(Icon icon) {
        super(icon);
    }

    public AddonsDialogAction(@Nls(capitalization = Nls.Capitalization.Title) String text, @Nullable Icon icon) {
        super(text, icon);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The provider requests run on a pooled thread rather than the calling thread, so a slow
        // request does not block the UI.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            MarketplaceDescriptorsProvider descriptorsProvider = new HTTPDescriptorsProvider();
            AppComponentsUiManager appComponentsUiManager = AppComponentsUiManager.createWithNewManager(project,
                    descriptorsProvider.requestAppComponents(), descriptorsProvider.requestView());
            // Swing dialogs must be shown on the event dispatch thread, so showing is deferred
            // with invokeLater until the descriptor data is ready.
            ApplicationManager.getApplication().invokeLater(() -> appComponentsUiManager.createMainDialog(initTabIndex()).show());
        });
    }

    /**
     * Needs implement to init start tab work with index
     */
    protected abstract int initTabIndex();
}
