package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Component;

class OpenInIdeShortcutListener extends StudioShortcutListener {

    final AbstractPage page;

    public OpenInIdeShortcutListener(final AbstractPage page, Component component) {
        super("Open in IDE", component, ShortcutAction.KeyCode.I, ShortcutAction.ModifierKey.CTRL);
        this.page = page;
    }

    @Override
    public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
        if (page.app.isDevMode() || page.app.hasModalWindow()) {
            return;
        }

        ConfigWatcher target1 = page.getIdeTarget();

        // A page with the default null getIdeTarget, a target without a path, or a false canSave
        // gets no action.
        if (target1 == null || target1.getPath() == null || !page.canSave()) {
            return;
        }

        // Pending edits go through the same pre-save and save(false) path as Apply before the IDE
        // is opened. With the default isUnchanged of false, this save always runs.
        if (!page.isUnchanged()) {
            Project project = page.app.findBean(Project.class);
            page.modelSaver.beforeSave(project, page.getPageId());
            page.save(false);
            page.notifyChanged();
        }

        page.editorNavigator.openInIde(target1.getPath(), target1.getPosition());
    }

}
