/*
 * Click listener that opens the WizardPage bean through the editor's event registry, but only when
 * the editor's access check passes; a failed check ends the click with nothing opened.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.wizards.WizardPage;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

class NextStepClickListener implements Button.ClickListener {

    final ProjectNavigatorContent editor;

    NextStepClickListener(ProjectNavigatorContent editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!editor.accessChecker.checkAccess(true)) {
            return;
        }

        WizardPage wizardPage = editor.app.getBean(WizardPage.class);
        editor.eventRegistry.openPage(wizardPage);
    }
}
