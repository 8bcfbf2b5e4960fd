package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PlatformVersionClickListener;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

/**
 * Click action that only delegates to the editor's checkModulePrefixAndOpenAppDescriptorPage. The event is not used.
 */
class EditorActionHandler extends PlatformVersionClickListener {

    final ProjectNavigatorContent editor;

    EditorActionHandler(ProjectNavigatorContent editor, App app, String caption) {
        super(app, caption);
        this.editor = editor;
    }

    @Override
    public void afterCheckButtonClick(Button.ClickEvent event) {
        editor.checkModulePrefixAndOpenAppDescriptorPage();
    }
}
