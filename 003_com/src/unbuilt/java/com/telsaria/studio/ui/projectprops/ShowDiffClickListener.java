package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.git.BackendService;
import com.telsaria.studio.common.model.HistoryRevision;
import com.vaadin.ui.Button;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import com.telsaria.studio.ui.pm.LocalHistoryWindow;

/**
 * Shows the backend diff for the selected revision. The cast relies on the button being enabled
 * only while a HistoryRevision is selected. Checked I/O and Git errors are rethrown unchecked.
 */
class ShowDiffClickListener implements Button.ClickListener {

    final LocalHistoryWindow window;

    ShowDiffClickListener(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object value = window.historyTable.getValue();
        HistoryRevision revision = (HistoryRevision) value;
        BackendService backendService = window.app.getBean(BackendService.class);
        try {
            String diff = backendService.getDiff(revision, window.project, window.revisions);
            window.showDiff(diff);
        } catch (IOException | GitAPIException e) {
            throw new RuntimeException(e);
        }
    }
}
