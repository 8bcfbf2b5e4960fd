/*
 * Base for action groups whose presentation depends on the state of the Studio project model. The
 * final update filters out states in which the group cannot act, and calls doUpdate only once the
 * Cuba project has been parsed. Subclasses therefore customise presentation through doUpdate, not
 * update.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class CubaActionGroup extends ActionGroup {
    public CubaActionGroup() {
    }

    public CubaActionGroup(String shortName, boolean popup) {
        super(shortName, popup);
    }

    public CubaActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    @Override
    @SuppressWarnings("sign")
    public final void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        // Without a project the presentation is left exactly as it was.
        if (project == null) {
            return;
        }

        if (DumbService.isDumb(project)) {
            e.getPresentation().setEnabled(false);
            return;
        }
        StudioProject sp = StudioProject.getInstance(project);

        // While a sync is running, the presentation keeps whatever state the last update gave it,
        // neither shown nor hidden anew.
        if (sp.isSyncInProgress())
            return;

        if (sp.isCubaProjectParsed()) {
            doUpdate(e, project);
        } else {
            e.getPresentation().setEnabledAndVisible(false);
        }
    }

    public void doUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        e.getPresentation().setEnabledAndVisible(true);
    }

    /**
     * @return true if this group should be invisible when it contains no visible children
     */
    public boolean hideIfNoVisibleChildren() {
        return true;
    }
}
