/*
 * When run, appends the two given views to the edited entity's view list. When platform_6_7_plus
 * holds for the project's base projects group, it also adds the base view from the view
 * controller.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ed.EntityDesignPage;

public class ViewsUpdater implements Runnable {
    final View view;
    final View secondView;
    final EntityDesignPage editor;

    public ViewsUpdater(EntityDesignPage editor, View view, View secondView) {
        this.editor = editor;
        this.view = view;
        this.secondView = secondView;
    }

    @Override
    public void run() {
        // The order is view, then secondView, then the base view if there is one.
        editor.entity.getViews().add(view);
        editor.entity.getViews().add(secondView);

        if (BaseProjectVersions.platform_6_7_plus(editor.project.getBaseProjectsGroup())) {
            View linkView = editor.viewController.getBase(editor.entity);
            editor.entity.getViews().add(linkView);
        }
    }
}
