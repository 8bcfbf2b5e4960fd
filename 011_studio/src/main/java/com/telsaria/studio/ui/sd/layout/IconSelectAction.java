package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

/**
 * Click action that opens the icon editor for one module and text field.
 */
public class IconSelectAction implements LocalizableTextField.Action {

    private App app;
    private Module module;
    private LocalizableTextField iconField;

    public IconSelectAction(App app, Module module, LocalizableTextField iconField) {
        this.app = app;
        this.module = module;
        this.iconField = iconField;
    }

    /**
     * The module whose icons the editor offers; callers that create the action before a screen is
     * known set it later.
     */
    public void setModule(Module module) {
        this.module = module;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String actionId) {
        IconEditor iconEditor = app.getBean(IconEditor.class);

        // The editor window is shown only when editIcons returns true.
        if (iconEditor.editIcons(module, iconField)) {
            app.showWindow(iconEditor);
        }
    }
}
