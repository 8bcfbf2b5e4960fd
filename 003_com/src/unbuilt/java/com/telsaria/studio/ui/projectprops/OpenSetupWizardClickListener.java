/*
 * Click listener that looks up the DynamicPluginGenerationPage bean from the editor's app and
 * opens it through the editor's event registry.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.DynamicPluginGenerationPage;
import com.vaadin.ui.Button;

class OpenSetupWizardClickListener implements Button.ClickListener {

    final ProjectNavigatorContent editor;

    OpenSetupWizardClickListener(ProjectNavigatorContent editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The access check comes first; a false result returns at once, so no page is looked up or
        // opened.
        if (!editor.accessChecker.checkAccess(true)) {
            return;
        }

        DynamicPluginGenerationPage generationInfoPage = editor.app.getBean(DynamicPluginGenerationPage.class);
        editor.eventRegistry.openPage(generationInfoPage);
    }
}
