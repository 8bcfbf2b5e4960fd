/*
 * Handles the local history window's show-diff button. It takes the selected revision and asks the
 * DataService bean for its diff against the project and the window's full revision list. The
 * result is shown in the window's diff dialog.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.LocalHistoryWindow;
import com.telsaria.studio.backend.history.DataService;
import com.telsaria.studio.common.model.Revision;
import com.vaadin.ui.Button;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;

class ShowDiffClickListener implements Button.ClickListener {

    final LocalHistoryWindow window;

    ShowDiffClickListener(LocalHistoryWindow historyWindow) {
        window = historyWindow;
    }

    @Override
    public void buttonClick(Button.ClickEvent buttonClickEvent) {
        Revision revision = (Revision) window.revisionTable.getValue();
        DataService dataService = window.app.getBean(DataService.class);
        String diff;
        try {
            diff = dataService.getDiff(revision, window.project, window.revisions);
            window.showDiff(diff);

        } catch (IOException | GitAPIException e) {
            // IOException and GitAPIException are checked exceptions, so they are rethrown
            // unchecked with the original as the cause.
            throw new RuntimeException(e);
        }
    }
}
