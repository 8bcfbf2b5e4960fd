/*
 * A horizontal option group for choosing a controller's script language, with a caption from the
 * owner's message bundle and one option for each `ScriptLanguage` constant.
 */
package com.telsaria.studio.ui.sd.dialogs;

import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;

class ControllerLanguageSelect extends OptionGroup {

    final ScreenTemplatePropertiesLayout owner;

    public ControllerLanguageSelect(ScreenTemplatePropertiesLayout owner) {
        super();

        this.owner = owner;

        setStyleName("horizontal");
        setCaption(this.owner.messages.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        // Each option's caption is its constant's `toString()`, so the items themselves are the
        // enum values and `getValue()` returns a `ScriptLanguage`.
        setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        ScriptLanguage[] values = ScriptLanguage.values();
        for (ScriptLanguage value : values) {
            addItem(value);
        }
    }
}
