/*
 * Handles the answer of a dialog raised by the project properties page. Option 0 only reactivates
 * the editor. Option 1 clears the modified flag and reloads before reactivating. Any other option
 * does nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.telsaria.studio.ui.app.CloseCallback;

class ProjectDialogCloseListener implements CloseCallback {
    final ProjectPropertiesPage owner;

    ProjectDialogCloseListener(ProjectPropertiesPage owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(int option) {
        if (option == 0) {
            this.owner.editor.setActive(true);
        } else if (option == 1) {
            this.owner.setModified(false);
            this.owner.reload();
            this.owner.editor.setActive(true);
        }

    }
}
