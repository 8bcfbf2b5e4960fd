/*
 * Builds a horizontal choice of controller language whose items are every SourceType constant,
 * each captioned by its toString(). The caption text comes from the owning layout's msg bundle.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.ui.sd.template.ScreenTemplatePropertiesLayout;
import com.telsaria.studio.common.model.SourceType;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;

/**
 * Horizontal choice of controller language. Items are the SourceType values, captioned by
 * their toString().
 */
class LanguageOptionGroup extends OptionGroup {

    /**
     * Layout passed in at construction; the constructor reads only its msg, to caption the group.
     */
    final ScreenTemplatePropertiesLayout owner;

    public LanguageOptionGroup(ScreenTemplatePropertiesLayout owner) {
        super();
        this.owner = owner;

        setStyleName("horizontal");
        setCaption(owner.msg.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        for (SourceType language : SourceType.values()) {
            addItem(language);
        }
    }
}
