/*
 * Shows a diff for the revision selected in the window's table. It fetches the history facade from
 * the application and asks it for the diff of that revision, given the window's project and
 * revision list. It then opens the result in the window's diff view.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.common.model.Revision;
import com.vaadin.ui.Button;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import com.telsaria.studio.ui.pm.LocalHistoryWindow;

public class ShowDiffClickListener implements Button.ClickListener {

    final LocalHistoryWindow window;

    public ShowDiffClickListener(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object value = window.revisionsTable.getValue();
        Revision revision = (Revision) value;
        LocalHistoryFacade backendService = window.app.getBean(LocalHistoryFacade.class);
        try {
            String diff = backendService.getDiff(revision, window.project, window.revisions);
            window.showDiffWindow(diff);
        } catch (IOException | GitAPIException e) {
            // Checked I/O and Git failures are rethrown unchecked, and no diff window opens.
            throw new RuntimeException(e);
        }
    }
}
