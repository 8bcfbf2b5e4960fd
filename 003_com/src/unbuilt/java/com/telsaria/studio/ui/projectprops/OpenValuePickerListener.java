/*
 * Opens a folder browse window built from the new-project editor's messages, app and settings. The
 * window's OK button is wired to a ValuePickedListener that copies the chosen folder into the
 * editor.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button;

class OpenValuePickerListener implements Button.ClickListener {
    final NewProjectWindow editor;

    OpenValuePickerListener(NewProjectWindow editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final FolderBrowseWindow folderWindow = new FolderBrowseWindow(editor.messages, editor.app, editor.settings);
        folderWindow.setSelectionListener(
                new SelectionUpdateListener(
                        folderWindow,
                        "<none>"));
        editor.app.showWindow(folderWindow);

        // The OK listener reaches the editor through this listener's editor field, so both
        // listeners share one editor.
        folderWindow.addOkClickListener(
                new ValuePickedListener(
                        this,
                        folderWindow));
    }
}
