/*
 * Click handler for an icon attribute: it takes an IconEditor bean from the app, asks it to set up
 * editing for the module and icon field, and opens it as a window only when editIcons returns
 * true.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AttributeClickHandler;
import com.telsaria.studio.ui.common.IconField;
import com.vaadin.ui.Button;

public class IconSelectAction implements AttributeClickHandler {

    private App app;
    private Module module;
    private IconField iconField;

    public IconSelectAction(App app, Module module, IconField iconField) {
        this.app = app;
        this.module = module;
        this.iconField = iconField;
    }

    @Override
    public void actionPerformed(Button.ClickEvent clickEvent, String oldValue) {
        IconEditor editor = app.getBean(IconEditor.class);
        if (editor.editIcons(module, iconField)) {
            app.openWindow(editor);
        }
    }
}
