/*
 * Action for a LocalizableTextField that opens a fresh IconEditor on that field for the current
 * module. The dialog is shown only when editIcons returns true.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Button;

public class IconSelectAction implements LocalizableTextField.Action {

    private MainUi app;
    private Module module;
    private LocalizableTextField iconField;
    private Project project;

    public IconSelectAction(MainUi app, Module module, LocalizableTextField iconField, Project project) {
        this.app = app;
        this.module = module;
        this.iconField = iconField;
        this.project = project;
    }

    @Override
    public void actionPerformed(Button.ClickEvent source, String value) {
        IconEditor editor = new IconEditor(project);
        if (editor.editIcons(module, iconField)) {
            app.showWindow(editor);
        }
    }

    /**
     * Changes the module used by later clicks. Each click builds a new editor, so the new module
     * takes effect on the next click.
     */
    public void setModule(Module module) {
        this.module = module;
    }
}
