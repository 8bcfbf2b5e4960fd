package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;

class EditMessageAction implements LocalizableTextField.Action {
    final Item item;
    final FormFieldFactory factory;

    EditMessageAction(FormFieldFactory factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String value) {
        String strPackageName = (String) factory.panel.form.getField("packageName").getValue();
        String name = (String) item.getItemProperty("name").getValue();
        // The short name follows the last '$', or, if there is none, the last '_'; with neither,
        // pos stays -1 and the whole name is used.
        int pos = name.lastIndexOf('$');
        if (pos < 0) {
            pos = name.lastIndexOf('_');
        }
        String strName = "msg://" + name.substring(pos + 1);
        String natural = StudioUtils.makeNaturalMessage(factory.panel.entity.getClassName());
        LocMessageEditor window = new LocMessageEditor(factory.panel.project);
        // The window is shown only when editMessage returns true.
        if (window.editMessage(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL), strPackageName, strName, natural)) {
            factory.panel.mainUi.showWindow(window);
        }
    }
}
